/*
 * Holds the computed layout of one chart axis: the value range it spans, the pixel positions where
 * that range starts and ends, and the shapes drawn for it (axis line, label, ticks, data labels
 * and bands). Callers fill it through the setters, and chart code reads it back, chiefly through
 * getAxisPosForValue, to turn data values into pixel coordinates along the axis.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import nl.zalleren.activitycoach.androidlib.view.shape.LineShape;
import nl.zalleren.activitycoach.androidlib.view.shape.RectangleShape;
import nl.zalleren.activitycoach.androidlib.view.shape.TextShape;

public class ChartAxisDimensions {
	private LineShape axisLine = null;
	/**
	 * Value range of the axis; startVal maps to startPos and endVal to endPos.
	 */
	private float startVal, endVal;
	/**
	 * Pixel positions of the axis ends; endPos may be smaller than startPos, as on a vertical axis
	 * whose start lies at the bottom.
	 */
	private float startPos, endPos;
	private TextShape axisLabel = null;
	/**
	 * Shape arrays default to empty rather than null, so they can be iterated before any are set.
	 */
	private LineShape[] tickLines = new LineShape[0];
	private TextShape[] tickLabels = new TextShape[0];
	private TextShape[] dataLabels = new TextShape[0];
	private RectangleShape[] bands = new RectangleShape[0];
	
	public LineShape getAxisLine() {
		return axisLine;
	}
	
	public void setAxisLine(LineShape axisLine) {
		this.axisLine = axisLine;
	}
	
	public float getStartVal() {
		return startVal;
	}
	
	public void setStartVal(float startVal) {
		this.startVal = startVal;
	}
	
	public float getEndVal() {
		return endVal;
	}
	
	public void setEndVal(float endVal) {
		this.endVal = endVal;
	}
	
	public float getStartPos() {
		return startPos;
	}
	
	public void setStartPos(float startPos) {
		this.startPos = startPos;
	}
	
	public float getEndPos() {
		return endPos;
	}
	
	public void setEndPos(float endPos) {
		this.endPos = endPos;
	}
	
	public TextShape getAxisLabel() {
		return axisLabel;
	}
	
	public void setAxisLabel(TextShape axisLabel) {
		this.axisLabel = axisLabel;
	}
	
	public LineShape[] getTickLines() {
		return tickLines;
	}
	
	public void setTickLines(LineShape[] tickLines) {
		this.tickLines = tickLines;
	}
	
	public TextShape[] getTickLabels() {
		return tickLabels;
	}
	
	public void setTickLabels(TextShape[] tickLabels) {
		this.tickLabels = tickLabels;
	}
	
	public TextShape[] getDataLabels() {
		return dataLabels;
	}

	public void setDataLabels(TextShape[] dataLabels) {
		this.dataLabels = dataLabels;
	}
	
	public RectangleShape[] getBands() {
		return bands;
	}

	public void setBands(RectangleShape[] bands) {
		this.bands = bands;
	}

	/**
	 * Maps a value linearly from the value range onto the pixel range; values outside the range
	 * land beyond the ends. Example: startVal 0, endVal 100, startPos 50, endPos 450, value 25
	 * gives 50 + 0.25 * 400 = 150. An empty value range returns startPos instead of dividing by
	 * zero.
	 */
	public float getAxisPosForValue(float value) {
		if (startVal == endVal) {
			return startPos;
		}
		return startPos + ((value-startVal)/(endVal-startVal))*(endPos-startPos);
	}
	
}
