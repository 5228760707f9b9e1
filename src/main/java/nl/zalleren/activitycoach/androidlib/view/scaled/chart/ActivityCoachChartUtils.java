/*
 * Shared width constants for major and minor chart grid lines.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

public class ActivityCoachChartUtils {

	public static final float MAJOR_GRID_WIDTH = 1.25f;
	public static final float MINOR_GRID_WIDTH = 0.75f;

}
