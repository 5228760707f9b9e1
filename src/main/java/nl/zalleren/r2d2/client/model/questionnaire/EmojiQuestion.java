package nl.zalleren.r2d2.client.model.questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * Question answered with one of a row of emoji faces, or with an extra text answer. XML:
 * &lt;emoji id="..." options="5"&gt; with &lt;extraAnswer value="..."&gt;text&lt;/extraAnswer&gt;
 * children.
 */
public class EmojiQuestion extends Question {
	private int optionCount;
	private List<MultipleChoiceAnswer> extraAnswers = new ArrayList<>();

	public int getOptionCount() {
		return optionCount;
	}

	public void setOptionCount(int optionCount) {
		this.optionCount = optionCount;
	}

	public List<MultipleChoiceAnswer> getExtraAnswers() {
		return extraAnswers;
	}

	public void addExtraAnswer(MultipleChoiceAnswer answer) {
		extraAnswers.add(answer);
	}
}
