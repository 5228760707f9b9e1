/*
 * Callback run after a ChartView recomputes its layout; dimensions may be null.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

public interface OnChartDimensionsChangeListener {
	void onChartDimensionsChange(ChartView chartView, ChartViewDimensions dimensions);
}
