package nl.zalleren.r2d2.client.model.questionnaire;

/**
 * Label at a position of a Likert or VAS scale. XML: &lt;label value="1"&gt;text&lt;/label&gt;.
 */
public class ScaleLabel {
	private float value;
	private String text;

	public ScaleLabel() {
	}

	public ScaleLabel(float value, String text) {
		this.value = value;
		this.text = text;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
