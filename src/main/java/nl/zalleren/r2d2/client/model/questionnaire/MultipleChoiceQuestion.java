package nl.zalleren.r2d2.client.model.questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-select question. XML: &lt;multipleChoice id="..."&gt; with &lt;answer&gt; children (see
 * {@link MultipleChoiceAnswer}).
 */
public class MultipleChoiceQuestion extends Question {
	private List<MultipleChoiceAnswer> answers = new ArrayList<>();

	public List<MultipleChoiceAnswer> getAnswers() {
		return answers;
	}

	public void addAnswer(MultipleChoiceAnswer answer) {
		answers.add(answer);
	}
}
