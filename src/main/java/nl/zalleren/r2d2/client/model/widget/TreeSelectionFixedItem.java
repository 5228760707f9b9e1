package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Fixed item in a tree of selection nodes.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonDeserialize(using=JsonDeserializer.None.class)
public class TreeSelectionFixedItem extends TreeSelectionNode {
	/**
	 * Must be non-null before a template is applied, because TreeSelectionModel calls equals on
	 * it.
	 */
	private String textResourceId;

	/**
	 * Constructs a new instance (used for reflection).
	 */
	public TreeSelectionFixedItem() {}

	/**
	 * Constructs a new instance.
	 *
	 * @param name the name
	 * @param textResourceId the text resource ID
	 */
	public TreeSelectionFixedItem(String name, String textResourceId) {
		// TreeSelectionModel matches nodes on name and on this type. The reflection constructor
		// sets neither.
		super(Type.FIXED_ITEM, name);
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
}
