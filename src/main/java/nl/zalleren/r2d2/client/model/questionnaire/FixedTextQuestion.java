package nl.zalleren.r2d2.client.model.questionnaire;

/**
 * Question that only shows a text. XML: &lt;fixedText id="..."&gt;&lt;title&gt;...&lt;/title&gt;
 * &lt;text&gt;...&lt;/text&gt;&lt;/fixedText&gt;.
 */
public class FixedTextQuestion extends Question {
	private String text = null;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
