/*
 * Holds what a chart shows: one key axis, one value axis, a flag for whether the key axis runs
 * horizontally, and an ordered list of data series. ChartView passes it to the calculators that
 * lay out the chart.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import java.util.ArrayList;
import java.util.List;

public class ChartSpec {
	private ChartAxis keyAxis;
	private ValueChartAxis valueAxis;
	/**
	 * Defaults to true, so the key axis is horizontal unless this is set otherwise.
	 */
	private boolean isXAxisKeyAxis = true;
	private List<ChartDataSeries> dataSeries = new ArrayList<ChartDataSeries>();

	public ChartSpec(ChartAxis keyAxis, ValueChartAxis valueAxis) {
		this.keyAxis = keyAxis;
		this.valueAxis = valueAxis;
	}

	public ChartAxis getKeyAxis() {
		return keyAxis;
	}

	public void setKeyAxis(ChartAxis keyAxis) {
		this.keyAxis = keyAxis;
	}

	public ValueChartAxis getValueAxis() {
		return valueAxis;
	}

	public void setValueAxis(ValueChartAxis valueAxis) {
		this.valueAxis = valueAxis;
	}

	public boolean isXAxisKeyAxis() {
		return isXAxisKeyAxis;
	}

	public void setIsXAxisKeyAxis(boolean isXAxisKeyAxis) {
		this.isXAxisKeyAxis = isXAxisKeyAxis;
	}

	/**
	 * Returns the live list, so changes made through it alter this spec.
	 */
	public List<ChartDataSeries> getDataSeries() {
		return dataSeries;
	}

	/**
	 * Replaces the list reference; addDataSeries then appends to the list given here.
	 */
	public void setDataSeries(List<ChartDataSeries> dataSeries) {
		this.dataSeries = dataSeries;
	}

	public void addDataSeries(ChartDataSeries dataSeries) {
		this.dataSeries.add(dataSeries);
	}
}
