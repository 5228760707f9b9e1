/*
 * Holds the computed layout of one chart: the shapes for each axis, the data area rectangle, and
 * the data shapes in grouped lists. The calculators fill it and ChartView draws from it; it
 * computes nothing itself.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.shape.Shape;

/**
 * Chart view dimensions.
 *
 */
public class ChartViewDimensions {
	private ChartAxisDimensions xAxis = new ChartAxisDimensions();
	private ChartAxisDimensions yAxis = new ChartAxisDimensions();
	/**
	 * Stays null until a calculator sets it.
	 */
	private RectF dataArea = null;
	/**
	 * Inner lists are drawn in order, so shapes in later lists paint over those in earlier lists.
	 */
	private List<List<Shape>> dataShapes = new ArrayList<List<Shape>>();

	public ChartAxisDimensions getXAxis() {
		return xAxis;
	}

	public void setXAxis(ChartAxisDimensions xAxis) {
		this.xAxis = xAxis;
	}

	public ChartAxisDimensions getYAxis() {
		return yAxis;
	}

	public void setYAxis(ChartAxisDimensions yAxis) {
		this.yAxis = yAxis;
	}

	public RectF getDataArea() {
		return dataArea;
	}

	public void setDataArea(RectF dataArea) {
		this.dataArea = dataArea;
	}

	public List<List<Shape>> getDataShapes() {
		return dataShapes;
	}

	public void setDataShapes(List<List<Shape>> dataShapes) {
		this.dataShapes = dataShapes;
	}
}
