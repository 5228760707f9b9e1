package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Category in a tree of selection nodes.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonDeserialize(using=JsonDeserializer.None.class)
public class TreeSelectionCategory extends TreeSelectionNode {
	/**
	 * Must be non-null before a template is applied, because TreeSelectionModel calls equals on
	 * it.
	 */
	private String textResourceId;
	/**
	 * Defaults to false, so a category without this property loses its custom items when a
	 * template is applied.
	 */
	private boolean allowAddCustom = false;
	/**
	 * The live list: getChildren hands it out and template application edits it in place. Don't
	 * set it to null, as adding a child or applying a template would then fail.
	 */
	private List<TreeSelectionNode> children = new ArrayList<>();

	/**
	 * Constructs a new instance (used for reflection).
	 */
	public TreeSelectionCategory() {}

	/**
	 * Constructs a new instance.
	 *
	 * @param name the name
	 * @param textResourceId the text resource ID
	 */
	public TreeSelectionCategory(String name, String textResourceId) {
		super(Type.CATEGORY, name);
		this.textResourceId = textResourceId;
	}

	/**
	 * Returns the text resource ID.
	 *
	 * @return the text resource ID
	 */
	public String getTextResourceId() {
		return textResourceId;
	}

	/**
	 * Sets the text resource ID.
	 *
	 * @param textResourceId the text resource ID
	 */
	public void setTextResourceId(String textResourceId) {
		this.textResourceId = textResourceId;
	}

	/**
	 * Returns whether the "add custom item" button in the category must be
	 * added.
	 *
	 * @return whether the "add custom item" button in the category must be
	 * added
	 */
	public boolean isAllowAddCustom() {
		return allowAddCustom;
	}

	/**
	 * Sets whether the "add custom item" button in the category must be
	 * added.
	 *
	 * @param allowAddCustom whether the "add custom item" button in the
	 * category must be added
	 */
	public void setAllowAddCustom(boolean allowAddCustom) {
		this.allowAddCustom = allowAddCustom;
	}

	/**
	 * Returns the children.
	 *
	 * @return the children
	 */
	public List<TreeSelectionNode> getChildren() {
		return children;
	}

	/**
	 * Sets the children.
	 *
	 * @param children the children
	 */
	public void setChildren(List<TreeSelectionNode> children) {
		this.children = children;
	}

	/**
	 * Adds a child.
	 *
	 * @param node the child
	 */
	public void addChild(TreeSelectionNode node) {
		children.add(node);
	}

	/**
	 * Removes a child.
	 *
	 * @param node the child
	 */
	public void removeChild(TreeSelectionNode node) {
		// Uses equals, removes only the first match, and does nothing if the node is absent.
		children.remove(node);
	}
}
