/*
 * Turns a chart value into text through toString; a null value throws.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

public class ChartValueFormatter {
	public String formatValue(Object value) {
		return value.toString();
	}
}
