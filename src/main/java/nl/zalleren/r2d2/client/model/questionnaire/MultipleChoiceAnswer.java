package nl.zalleren.r2d2.client.model.questionnaire;

/**
 * One answer option. XML: &lt;answer value="..." next="questionId"&gt;text&lt;/answer&gt;; instead
 * of "next" the answer may have nextQuestionnaire="questionnaireId" or endQuestionnaire="true".
 * Without any of them the default routing of the question applies.
 */
public class MultipleChoiceAnswer {
	private String value;
	private String text;
	private NextQuestion nextQuestion = null;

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

	/**
	 * Returns the routing after this answer, or null for the default routing.
	 *
	 * @return the next question or null
	 */
	public NextQuestion getNextQuestion() {
		return nextQuestion;
	}

	public void setNextQuestion(NextQuestion nextQuestion) {
		this.nextQuestion = nextQuestion;
	}
}
