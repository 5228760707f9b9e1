/*
 * Holds a question answered on an integer scale, with the bounds and the labels set one by one
 * through the setters and addLabel.
 */
package nl.zalleren.r2d2.client.model.questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * Question with an integer scale. XML: &lt;likert id="..." start="1" end="5"&gt; with
 * &lt;label value="1"&gt;...&lt;/label&gt; children.
 */
public class LikertQuestion extends Question {
	/**
	 * Both bounds stay 0 until their setters run; for example, start="1" end="5" in the XML gives
	 * startValue 1 and endValue 5.
	 */
	private int startValue;
	private int endValue;
	private List<ScaleLabel> labels = new ArrayList<>();

	public int getStartValue() {
		return startValue;
	}

	public void setStartValue(int startValue) {
		this.startValue = startValue;
	}

	public int getEndValue() {
		return endValue;
	}

	public void setEndValue(int endValue) {
		this.endValue = endValue;
	}

	/**
	 * This returns the live list, not a copy, so changes made by the caller show in this question.
	 */
	public List<ScaleLabel> getLabels() {
		return labels;
	}

	/**
	 * Appends to the end, so labels keep the order in which they were added, and labels with the
	 * same value are all kept.
	 */
	public void addLabel(ScaleLabel label) {
		labels.add(label);
	}
}
