package nl.zalleren.r2d2.client.model.questionnaire;

/**
 * Option of a set selection question. XML: &lt;option value="..."&gt;text&lt;/option&gt;.
 */
public class SetSelectionOption {
	private String value;
	private String text;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
