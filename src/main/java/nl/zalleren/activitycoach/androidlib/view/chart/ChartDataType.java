package nl.zalleren.activitycoach.androidlib.view.chart;

/**
 * The types of data series that can be shown in the chart.
 */
public enum ChartDataType {
	/**
	 * Each constant names the style class that ChartDataSeries instantiates. That class needs a
	 * public no-argument constructor.
	 */
	STACKED_BAR(ChartDataStyle.StackedBar.class),
	LINE(ChartDataStyle.Line.class);
	
	private Class<? extends ChartDataStyle> styleClass;
	
	private ChartDataType(Class<? extends ChartDataStyle> styleClass) {
		this.styleClass = styleClass;
	}
	
	/**
	 * Returns the {@link ChartDataStyle} class that is associated
	 * with this data type.
	 * 
	 * @return the data style class
	 */
	public Class<? extends ChartDataStyle> styleClass() {
		return styleClass;
	}
	
}
