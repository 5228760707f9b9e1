/*
 * Builds a tree selection model from XML as SAX events arrive. The first element sets the root
 * depth and must be "tree_selection". Each deeper element must be "item" or "category". A stack of
 * open nodes tracks the parent: top-level nodes are added to the model, and nested ones to their
 * parent category. endElement pops that stack, so start and end events must come in document
 * order.
 */
package nl.zalleren.activitycoach.androidlib.model.userinput;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.widget.TreeSelectionCategory;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFixedItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionFreeTextItem;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionModel;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionNode;

import org.xml.sax.Attributes;

/**
 * A SAX content handler that can parse a tree selection model XML definition.
 */
public class TreeSelectionModelParser extends
		AbstractSimpleSAXHandler<TreeSelectionModel> {
	private TreeSelectionModel model = new TreeSelectionModel();
	/**
	 * Depth of the root element, taken from the path size of the first startElement; -1 means no
	 * element has been seen yet.
	 */
	private int rootLevel = -1;
	/**
	 * Stack of nodes whose elements are still open; the last entry is the parent of the next
	 * element, and an empty stack means the next node is top-level.
	 */
	private List<TreeSelectionNode> currentNodePath = new ArrayList<>();

	@Override
	public void startElement(String qName, Attributes attributes,
			List<String> path) throws ParseException {
		if (rootLevel == -1) {
			rootLevel = path.size();
		}
		if (path.size() == rootLevel) {
			startTreeSelection(qName);
		} else {
			startNode(qName, attributes);
		}
	}

	private void startTreeSelection(String qName) throws ParseException {
		if (!qName.equals("tree_selection")) {
			throw new ParseException("Expected element \"tree_selection\", " +
					"found: " + qName);
		}
	}

	private void startNode(String qName, Attributes attributes)
			throws ParseException {
		TreeSelectionNode parent = null;
		if (!currentNodePath.isEmpty()) {
			parent = currentNodePath.get(currentNodePath.size()-1);
		}
		// Only categories can contain elements, so an "item" nested inside another "item" fails
		// here, before its own name is checked.
		if (parent != null && parent.getType() != TreeSelectionNode.Type.CATEGORY) {
			throw new ParseException(String.format("Unexpected element \"%s\": " +
					"Node \"%s\" of type %s cannot have child elements", qName,
					parent.getName(), parent.getType()));
		}

		TreeSelectionNode node;
		switch (qName) {
			case "item":
				node = startItem(attributes);
				break;
			case "category":
				node = startCategory(attributes);
				break;
			default:
				throw new ParseException("Unexpected element: " + qName);
		}
		// The check above leaves parent either null or of type CATEGORY, so this cast holds.
		TreeSelectionCategory categoryParent = (TreeSelectionCategory)parent;
		if (categoryParent == null) {
			// A null parent means the element sits directly under "tree_selection".
			model.addNode(node);
		} else {
			categoryParent.addChild(node);
		}
		currentNodePath.add(node);
	}

	private TreeSelectionCategory startCategory(Attributes attributes)
			throws ParseException {
		String name = readAttribute(attributes, "name");
		String text = readAttribute(attributes, "text");
		TreeSelectionCategory category = new TreeSelectionCategory(name, text);
		// Without the attribute, the category keeps whatever default it was constructed with.
		if (attributes.getValue("allowAddCustom") != null) {
			category.setAllowAddCustom(readBooleanAttribute(attributes,
					"allowAddCustom"));
		}
		return category;
	}

	private TreeSelectionNode startItem(Attributes attributes)
			throws ParseException {
		String name = readAttribute(attributes, "name");
		String text = readAttribute(attributes, "text");
		String type = attributes.getValue("type");
		// An item without a type attribute becomes a fixed item; the type comparison ignores case,
		// so "FREE_TEXT" is also accepted.
		if (type == null) {
			return new TreeSelectionFixedItem(name, text);
		} else if (type.toLowerCase().equals("free_text")) {
			return new TreeSelectionFreeTextItem(name, text);
		} else {
			throw new ParseException("Unknown item type: " + type);
		}
	}

	/**
	 * Character data is ignored, because all node data comes from attributes.
	 */
	@Override
	public void characters(String s, List<String> path) throws ParseException {
	}

	@Override
	public void endElement(String qName, List<String> path)
			throws ParseException {
		// The root element never pushed a node, so only deeper elements pop one, matching the
		// single push in startNode.
		if (path.size() > rootLevel) {
			currentNodePath.remove(currentNodePath.size()-1);
		}
	}

	@Override
	public TreeSelectionModel getObject() {
		return model;
	}

}
