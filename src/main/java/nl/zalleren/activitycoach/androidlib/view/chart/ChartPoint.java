package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * A data point in a chart series: a value at a key on the key axis.
 */
public class ChartPoint {
	private float key;
	private float value;

	public ChartPoint(float key, float value) {
		this.key = key;
		this.value = value;
	}

	public float getKey() {
		return key;
	}

	public void setKey(float key) {
		this.key = key;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}
}
