package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Model for tree selection widgets.
 */
public class TreeSelectionModel extends AbstractDatabaseObject {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String user;
	/**
	 * The stored form of nodes. getJson generates it, and setJson replaces nodes with the parsed
	 * list.
	 */
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String json;
	private List<TreeSelectionNode> nodes = new ArrayList<>();

	/**
	 * Constructs a new model (used for reflection).
	 */
	public TreeSelectionModel() {
	}

	/**
	 * Returns the ID of the user this object belongs to.
	 *
	 * @return the ID of the user this object belongs to (or null if it is not
	 * bound to a user)
	 */
	public String getUser() {
		return user;
	}

	/**
	 * Sets the ID of the user this object belongs to.
	 *
	 * @param user the ID of the user (or null if this object is not bound to
	 * a user)
	 */
	public void setUser(String user) {
		this.user = user;
	}

	/**
	 * Returns the tree selection nodes.
	 *
	 * @return the tree selection nodes
	 */
	public List<TreeSelectionNode> getNodes() {
		return nodes;
	}

	/**
	 * Sets the tree selection nodes.
	 *
	 * @param nodes the tree selection nodes
	 */
	public void setNodes(List<TreeSelectionNode> nodes) {
		this.nodes = nodes;
	}

	/**
	 * Adds a tree selection node.
	 *
	 * @param node the tree selection node
	 */
	public void addNode(TreeSelectionNode node) {
		nodes.add(node);
	}

	/**
	 * Removes a tree selection node.
	 *
	 * @param node the tree selection node
	 */
	public void removeNode(TreeSelectionNode node) {
		nodes.remove(node);
	}

	/**
	 * Returns the model tree as JSON String.
	 *
	 * @return the model tree as JSON String
	 */
	public String getJson() {
		return JsonMapper.generate(nodes);
	}

	/**
	 * Sets the model tree from a JSON String.
	 *
	 * @param json the JSON String to parse
	 * @throws ParseException if the parsing of the JSON String failed
	 */
	public void setJson(String json) throws ParseException {
		// Replaces the whole list. Existing node objects are not kept.
		nodes = JsonMapper.parse(json,
				new TypeReference<List<TreeSelectionNode>>() {});
	}

	/**
	 * Finds the node for a certain name.
	 *
	 * @param name the name of the node to find
	 * @return the node (or null if it is not found)
	 */
	public TreeSelectionNode findNodeByName(String name) {
		for (TreeSelectionNode node : nodes) {
			TreeSelectionNode foundNode = findNodeByName(name, node);
			if (foundNode != null) return foundNode;
		}
		return null;
	}

	private TreeSelectionNode findNodeByName(String name,
			TreeSelectionNode current) {
		// Depth-first, parent before children, first match wins. A null name never matches.
		if (current.getName().equals(name)) return current;
		if (!(current instanceof TreeSelectionCategory)) {
			return null;
		}
		List<TreeSelectionNode> children =
				((TreeSelectionCategory)current).getChildren();
		for (TreeSelectionNode node : children) {
			TreeSelectionNode foundNode = findNodeByName(name, node);
			if (foundNode != null) return foundNode;
		}
		return null;
	}

	/**
	 * Applies a template to the model nodes.
	 *
	 * @param template the template to apply
	 * @return whether the nodes changed
	 */
	public boolean applyTemplate(TreeSelectionModel template) {
		// The top level acts as a category without allowAddCustom, so custom items there are
		// always removed.
		return applyTemplateToCategory(nodes, template.nodes, false);
	}

	/**
	 * Two passes. The first removes or updates existing nodes. The second inserts each missing
	 * template node after the last matched one, so template order holds. Example: nodes [A, C]
	 * with template [A, B, C] puts B at index 1, giving [A, B, C]. Nodes [X, A] with template [B,
	 * A] removes X and puts B at index 0.
	 */
	private boolean applyTemplateToCategory(List<TreeSelectionNode> nodes,
			List<TreeSelectionNode> templateNodes, boolean allowAddCustom) {
		boolean changed = false;
		// Remove nodes from nodes that are not in template anymore
		Iterator<TreeSelectionNode> itr = nodes.iterator();
		while (itr.hasNext()) {
			TreeSelectionNode current = itr.next();
			// Templates hold no custom items, so these are kept or dropped only by the parent's
			// setting.
			if (current.getType() == TreeSelectionNode.Type.CUSTOM_ITEM) {
				if (allowAddCustom) {
					// Always allow custom item in an "allow add
					// custom" category
					continue;
				} else {
					// Custom items not allowed anymore
					itr.remove();
					changed = true;
					continue;
				}
			}
			// A match needs both name and type. A same-named node of another type is removed here,
			// and the template's node is inserted in the second pass.
			TreeSelectionNode templateNode =
					findDirectNodeByNameAndType(current, templateNodes);
			if (templateNode == null) {
				// Does not exist in template, remove
				itr.remove();
				changed = true;
				continue;
			}
			// Set values from template
			if (applyTemplateToNode(current, templateNode)) {
				changed = true;
			}
		}
		// Add missing nodes from template to nodes (in the right position)
		TreeSelectionNode previousNode = null;
		for (TreeSelectionNode templateNode : templateNodes) {
			TreeSelectionNode node =
					findDirectNodeByNameAndType(templateNode, nodes);
			if (node != null) {
				// Update previous node
				previousNode = node;
				continue;
			}
			changed = true;
			// Don't exist in nodes yet
			if (previousNode == null) {
				// At the start
				nodes.add(0, templateNode);
			} else {
				// After the previous node
				nodes.add(nodes.indexOf(previousNode)+1, templateNode);
			}
			// The inserted template object itself, not a copy, becomes the anchor for the next
			// missing node.
			previousNode = templateNode;
		}
		return changed;
	}

	/**
	 * Stops at the first sibling with the same name. If its type differs, null is returned even if
	 * a later sibling matches both.
	 */
	private TreeSelectionNode findDirectNodeByNameAndType(TreeSelectionNode node,
			List<TreeSelectionNode> list) {
		for (TreeSelectionNode listNode : list) {
			if (node.getName().equals(listNode.getName())) {
				// Found a node with the same name
				if (node.getType() == listNode.getType()) {
					// Found a node with the same name and type
					return listNode;
				} else {
					return null;
				}
			}
		}
		return null;
	}

	private boolean applyTemplateToNode(TreeSelectionNode node,
			TreeSelectionNode templateNode) {
		// The casts hold because the caller matched the types. Custom items never get here, since
		// they are handled first.
		switch (templateNode.getType()) {
			case CATEGORY:
				return applyTemplateToCategory(
						(TreeSelectionCategory)node,
						(TreeSelectionCategory)templateNode);
			case FIXED_ITEM:
				return applyTemplateToFixedItem((TreeSelectionFixedItem)node,
						(TreeSelectionFixedItem)templateNode);
			case FREE_TEXT_ITEM:
				return applyTemplateToFreeTextItem(
						(TreeSelectionFreeTextItem)node,
						(TreeSelectionFreeTextItem)templateNode);
			default:
				return false;
		}
	}

	private boolean applyTemplateToCategory(TreeSelectionCategory category,
			TreeSelectionCategory template) {
		// allowAddCustom is copied before recursing, so the children keep or drop custom items by
		// the template's setting.
		boolean changed = false;
		// Update allow add custom setting
		if (category.isAllowAddCustom() != template.isAllowAddCustom()) {
			category.setAllowAddCustom(template.isAllowAddCustom());
			changed = true;
		}
		// Update text resource ID
		if (!category.getTextResourceId().equals(
				template.getTextResourceId())) {
			category.setTextResourceId(template.getTextResourceId());
			changed = true;
		}
		// Apply template to children
		if (applyTemplateToCategory(category.getChildren(),
				template.getChildren(), category.isAllowAddCustom())) {
			changed = true;
		}
		return changed;
	}

	private boolean applyTemplateToFixedItem(TreeSelectionFixedItem fixedItem,
			TreeSelectionFixedItem template) {
		// Returns whether the text resource ID changed.
		if (fixedItem.getTextResourceId().equals(template.getTextResourceId())) {
			return false;
		}
		fixedItem.setTextResourceId(template.getTextResourceId());
		return true;
	}

	private boolean applyTemplateToFreeTextItem(
			TreeSelectionFreeTextItem freeTextItem,
			TreeSelectionFreeTextItem template) {
		if (freeTextItem.getTextResourceId().equals(
				template.getTextResourceId())) {
			return false;
		}
		freeTextItem.setTextResourceId(template.getTextResourceId());
		return true;
	}
}
