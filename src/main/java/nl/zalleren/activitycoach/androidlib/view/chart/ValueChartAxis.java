package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * An axis with a continuous range of values from a start value to an end value.
 */
public class ValueChartAxis extends ChartAxis {
	private float startValue;
	private float endValue;

	public ValueChartAxis(float startValue, float endValue) {
		this.startValue = startValue;
		this.endValue = endValue;
	}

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
}
