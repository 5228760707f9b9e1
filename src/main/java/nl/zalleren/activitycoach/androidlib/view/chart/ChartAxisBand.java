package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * A coloured band on a chart axis from a start value to an end value.
 */
public class ChartAxisBand {
	private float startValue;
	private float endValue;
	private int color;

	public ChartAxisBand(float startValue, float endValue, int color) {
		this.startValue = startValue;
		this.endValue = endValue;
		this.color = color;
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

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
