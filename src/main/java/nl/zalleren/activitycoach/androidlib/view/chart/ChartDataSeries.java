/*
 * One data series of a chart: its type, its points, formatters for keys and values, and a style
 * object created from the type's style class. The calculator reads the type to pick how to draw it
 * and casts the style to the matching style subclass.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import java.util.ArrayList;
import java.util.List;

public class ChartDataSeries {
	private ChartDataType type;
	private List<ChartPoint> data = new ArrayList<>();
	/**
	 * Each series gets its own default key and value formatters.
	 */
	private ChartValueFormatter keyFormatter =
			new ChartValueFormatter();
	private ChartValueFormatter valueFormatter =
			new ChartValueFormatter();
	private ChartDataStyle style;
	
	public ChartDataSeries(ChartDataType type) {
		this.type = type;
		// Creates the default style by reflection, which needs an accessible no-argument
		// constructor; any failure is rethrown as an unchecked exception naming the class.
		try {
			style = type.styleClass().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Can't instantiate chart data " +
					"style class: " + type.styleClass().getName() + ": " +
					e.getMessage(), e);
		}
	}

	public ChartDataType getType() {
		return type;
	}

	public List<ChartPoint> getData() {
		return data;
	}

	/**
	 * Replaces the list itself; later addPoint calls append to the list passed here.
	 */
	public void setData(List<ChartPoint> data) {
		this.data = data;
	}
	
	public void addPoint(ChartPoint point) {
		data.add(point);
	}
	
	public ChartValueFormatter getKeyFormatter() {
		return keyFormatter;
	}

	public void setKeyFormatter(ChartValueFormatter keyFormatter) {
		this.keyFormatter = keyFormatter;
	}

	public ChartValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void setValueFormatter(ChartValueFormatter valueFormatter) {
		this.valueFormatter = valueFormatter;
	}

	public ChartDataStyle getStyle() {
		return style;
	}

	/**
	 * The style must match the series type, because drawing casts it to the subclass for that type
	 * and a mismatch fails there.
	 */
	public void setStyle(ChartDataStyle style) {
		this.style = style;
	}
	
}
