package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * Repeats bands on the axis: every other interval of the specified width gets a band in the
 * specified colour.
 */
public class ChartAxisBandRepeater {
	private float width;
	private int color;

	public ChartAxisBandRepeater(float width, int color) {
		this.width = width;
		this.color = color;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
