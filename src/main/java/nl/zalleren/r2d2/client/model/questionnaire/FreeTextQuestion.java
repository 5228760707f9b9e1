package nl.zalleren.r2d2.client.model.questionnaire;

/**
 * Question with a free text answer. XML: &lt;freeText id="..." long="true|false"&gt;.
 */
public class FreeTextQuestion extends Question {
	private boolean isLong = false;

	public boolean isLong() {
		return isLong;
	}

	public void setLong(boolean isLong) {
		this.isLong = isLong;
	}
}
