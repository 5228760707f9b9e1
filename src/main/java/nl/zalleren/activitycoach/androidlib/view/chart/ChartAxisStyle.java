/*
 * Display options for one chart axis: where its annotations sit and whether tick lines and tick
 * values are shown.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

public class ChartAxisStyle {
	/**
	 * Defaults show annotations left of or below the axis, with both tick lines and tick values
	 * visible.
	 */
	private ChartPosition annotationPosition = ChartPosition.LEFT_BELOW;
	private boolean showTickLines = true;
	private boolean showTickValues = true;
	
	public ChartPosition getAnnotationPosition() {
		return annotationPosition;
	}
	
	public void setAnnotationPosition(ChartPosition annotationPosition) {
		this.annotationPosition = annotationPosition;
	}

	public boolean isShowTickLines() {
		return showTickLines;
	}

	public void setShowTickLines(boolean showTickLines) {
		this.showTickLines = showTickLines;
	}

	public boolean isShowTickValues() {
		return showTickValues;
	}
	
	public void setShowTickValues(boolean showTickValues) {
		this.showTickValues = showTickValues;
	}

}
