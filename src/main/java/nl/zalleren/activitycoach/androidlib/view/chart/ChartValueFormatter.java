/*
 * Turns a chart value into display text through its own toString.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

public class ChartValueFormatter {
	public String formatValue(Object value) {
		return value.toString();
	}
}
