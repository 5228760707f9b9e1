package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * Repeats ticks on the axis at regular intervals.
 */
public class ChartAxisTickRepeater {
	/**
	 * Spacing between repeated ticks, stored without any range check.
	 */
	private float repeatValue;
	
	public ChartAxisTickRepeater(float repeatValue) {
		this.repeatValue = repeatValue;
	}

	public float getRepeatValue() {
		return repeatValue;
	}

	public void setRepeatValue(float repeatValue) {
		this.repeatValue = repeatValue;
	}
	
}
