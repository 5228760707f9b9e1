package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * A position relative to something else.
 */
public enum ChartPosition {
	/**
	 * LEFT_BELOW is the default annotation position in ChartAxisStyle.
	 */
	LEFT_BELOW,
	AT,
	RIGHT_ABOVE
}
