/*
 * Holds the settings of a slider question: the numeric range from start to end, the step size, two
 * display flags and the labels placed at scale positions.
 */
package nl.zalleren.r2d2.client.model.questionnaire;

import java.util.ArrayList;
import java.util.List;

/**
 * Question with a visual analogue scale (slider). XML: &lt;vas id="..." start="0" end="10"
 * step="0.5" snap="true" showNumbers="true"&gt; with &lt;label value="0"&gt;...&lt;/label&gt;
 * children.
 */
public class VASQuestion extends Question {
	/**
	 * Start, end and step stay 0 until set, because no constructor assigns them.
	 */
	private float startValue;
	private float endValue;
	private float step;
	private boolean snap = false;
	private boolean showNumbers = false;
	private List<ScaleLabel> labels = new ArrayList<>();

	public float getStartValue() {
		return startValue;
	}

	public void setStartValue(float startValue) {
		this.startValue = startValue;
	}

	public float getEndValue() {
		return endValue;
	}

	public void setEndValue(float endValue) {
		this.endValue = endValue;
	}

	public float getStep() {
		return step;
	}

	public void setStep(float step) {
		this.step = step;
	}

	public boolean isSnap() {
		return snap;
	}

	public void setSnap(boolean snap) {
		this.snap = snap;
	}

	public boolean isShowNumbers() {
		return showNumbers;
	}

	public void setShowNumbers(boolean showNumbers) {
		this.showNumbers = showNumbers;
	}

	/**
	 * Returns the live list; addLabel appends without sorting or duplicate checks, so labels keep
	 * the order in which they were added.
	 */
	public List<ScaleLabel> getLabels() {
		return labels;
	}

	public void addLabel(ScaleLabel label) {
		labels.add(label);
	}
}
