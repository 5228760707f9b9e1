package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

/**
 * An axis specifies one of the two axes of a graph.
 */
public abstract class ChartAxisPainter extends ChartLayerPainter {
	/**
	 * Return the start point of the axis range.
	 *
	 * @return the start point
	 */
	public abstract float getValueStart();

	/**
	 * Return the end point of the axis range.
	 *
	 * @return the end point
	 */
	public abstract float getValueEnd();
}
