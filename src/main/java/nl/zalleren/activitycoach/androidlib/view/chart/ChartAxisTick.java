package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * A tick on a chart axis. If the label is null, the axis formats the value.
 */
public class ChartAxisTick {
	private float value;
	private String label;

	public ChartAxisTick(float value, String label) {
		this.value = value;
		this.label = label;
	}

	public float getValue() {
		return value;
	}

	public void setValue(float value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
