/*
 * Styles for drawing a data series: a shared colour, with subclasses adding line settings and
 * stacked bar settings.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import android.graphics.Color;

public abstract class ChartDataStyle {
	private int color = Color.BLACK;
	
	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public static class Line extends ChartDataStyle {
		/**
		 * Stroke width and point radius are multiplied by display density when drawn.
		 */
		private float strokeWidth = 3f;
		private float pointRadius = 3f;
		/**
		 * Null means points use the series colour.
		 */
		private Integer pointColor = null;
		
		public float getStrokeWidth() {
			return strokeWidth;
		}
		
		public void setStrokeWidth(float strokeWidth) {
			this.strokeWidth = strokeWidth;
		}
		
		public float getPointRadius() {
			return pointRadius;
		}
		
		public void setPointRadius(float pointRadius) {
			this.pointRadius = pointRadius;
		}
		
		public Integer getPointColor() {
			return pointColor;
		}
		
		public void setPointColor(Integer pointColor) {
			this.pointColor = pointColor;
		}
	}
	
	public static class StackedBar extends ChartDataStyle {
		/**
		 * Fraction of each key slot a bar covers, centred in it: 0.75 leaves an eighth of the slot
		 * empty on either side, and 1 fills the slot.
		 */
		private float barFillWidth = 0.75f;
		
		public float getBarFillWidth() {
			return barFillWidth;
		}

		public void setBarFillWidth(float barFillWidth) {
			this.barFillWidth = barFillWidth;
		}
	}
	
}
