package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Node in a tree selection model. In JSON every node has the property "type" with the name of a
 * {@link Type} and the property "name"; {@link TreeSelectionNodeDeserializer} binds it to the
 * concrete class. Models are defined in XML (asset "tree_selection_activities.xml", read by
 * TreeSelectionModelParser):
 *
 * <pre>
 * &lt;tree_selection&gt;
 *   &lt;category name="sport" text="activity_sport" allowAddCustom="true"&gt;
 *     &lt;item name="running" text="activity_running"/&gt;
 *     &lt;item name="other_sport" text="activity_other" type="free_text"/&gt;
 *   &lt;/category&gt;
 *   &lt;item name="walking" text="activity_walking"/&gt;
 * &lt;/tree_selection&gt;
 * </pre>
 *
 * "text" is a string resource ID; categories may be nested. Custom items are only added by the
 * user.
 */
@JsonDeserialize(using=TreeSelectionNodeDeserializer.class)
public abstract class TreeSelectionNode {
	private Type type;
	private String name;

	public enum Type {
		CATEGORY,
		FIXED_ITEM,
		FREE_TEXT_ITEM,
		CUSTOM_ITEM
	}

	/**
	 * Constructs a new instance (used for reflection).
	 */
	public TreeSelectionNode() {
	}

	public TreeSelectionNode(Type type, String name) {
		this.type = type;
		this.name = name;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
