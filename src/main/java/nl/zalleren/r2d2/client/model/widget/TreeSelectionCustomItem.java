package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * Item in a tree of selection nodes that the user added with a text of their own.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
@JsonDeserialize(using=JsonDeserializer.None.class)
public class TreeSelectionCustomItem extends TreeSelectionNode {
	private String text;

	/**
	 * Constructs a new instance (used for reflection).
	 */
	public TreeSelectionCustomItem() {
	}

	public TreeSelectionCustomItem(String name, String text) {
		super(Type.CUSTOM_ITEM, name);
		this.text = text;
	}

	/**
	 * Returns the text that the user entered.
	 *
	 * @return the text
	 */
	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
