/*
 * Holds a linear mapping between chart values and view pixels for each axis, set in one call from
 * the axis value ranges and the content rectangle. Either axis may be reversed (left value above
 * right, or bottom above top). Each conversion picks the branch for that orientation. It handles a
 * zero-width range by returning the start edge instead of dividing by zero.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.graphics.PointF;

public class ChartCoordinates {
	private float chartXLeft;
	private float chartXRight;
	private float pixelXLeft;
	private float pixelXRight;
	private float chartYBottom;
	private float chartYTop;
	private float pixelYBottom;
	private float pixelYTop;

	/**
	 * Pixel y grows downward on screen, so pixelYBottom is normally the larger pixel value.
	 */
	public void setCoordinates(float chartXLeft, float chartXRight,
			float pixelXLeft, float pixelXRight, float chartYBottom,
			float chartYTop, float pixelYBottom, float pixelYTop) {
		this.chartXLeft = chartXLeft;
		this.chartXRight = chartXRight;
		this.pixelXLeft = pixelXLeft;
		this.pixelXRight = pixelXRight;
		this.chartYBottom = chartYBottom;
		this.chartYTop = chartYTop;
		this.pixelYBottom = pixelYBottom;
		this.pixelYTop = pixelYTop;
	}

	public float getChartXLeft() {
		return chartXLeft;
	}

	public float getChartXRight() {
		return chartXRight;
	}

	public float getChartXMin() {
		return Math.min(chartXLeft, chartXRight);
	}

	public float getChartXMax() {
		return Math.max(chartXLeft, chartXRight);
	}

	public float getPixelXLeft() {
		return pixelXLeft;
	}

	public float getPixelXRight() {
		return pixelXRight;
	}

	public float getChartYBottom() {
		return chartYBottom;
	}

	public float getChartYTop() {
		return chartYTop;
	}

	public float getChartYMin() {
		return Math.min(chartYBottom, chartYTop);
	}

	public float getChartYMax() {
		return Math.max(chartYBottom, chartYTop);
	}

	public float getPixelYBottom() {
		return pixelYBottom;
	}

	public float getPixelYTop() {
		return pixelYTop;
	}

	public float getXAxisChartY() {
		// Places the x axis at chart y = 0 when 0 is inside the y range, otherwise at the nearest
		// edge. A range of 10 to 50 gives 10; one of -20 to 30 gives 0.
		return Math.max(getChartYMin(), Math.min(getChartYMax(), 0));
	}

	public float getXAxisPixelY() {
		return chartYToPixel(getXAxisChartY());
	}

	public float getYAxisChartX() {
		return Math.max(getChartXMin(), Math.min(getChartXMax(), 0));
	}

	public float getYAxisPixelX() {
		return chartXToPixel(getYAxisChartX());
	}

	public void chartToPixels(PointF chart, PointF pixel) {
		pixel.set(chartXToPixel(chart.x), chartYToPixel(chart.y));
	}

	public void pixelsToChart(PointF pixel, PointF chart) {
		chart.set(pixelXToChart(pixel.x), pixelYToChart(pixel.y));
	}

	public float chartXToPixel(float chartX) {
		// In both branches chartXLeft maps to pixelXLeft and chartXRight to pixelXRight. Values
		// outside the range extrapolate past the edges.
		if (chartXLeft == chartXRight) return pixelXLeft;

		if (chartXLeft < chartXRight) {
			return pixelXLeft + (chartX-chartXLeft)*(pixelXRight-pixelXLeft)/
					(chartXRight-chartXLeft);
		} else {
			return pixelXLeft + (chartXLeft-chartX)*(pixelXRight-pixelXLeft)/
					(chartXLeft-chartXRight);
		}
	}

	public float chartYToPixel(float chartY) {
		// Subtracts from pixelYBottom because screen y grows downward. Example: chart y 0 to 100
		// on pixels 500 (bottom) to 100 (top) maps 25 to 500 - 25*400/100 = 400.
		if (chartYBottom == chartYTop) return pixelYBottom;

		if (chartYBottom < chartYTop) {
			return pixelYBottom-
					(chartY-chartYBottom)*(pixelYBottom-pixelYTop)/
							(chartYTop-chartYBottom);
		} else {
			return pixelYBottom -
					(chartYBottom-chartY) * (pixelYBottom-pixelYTop) /
							(chartYBottom-chartYTop);
		}
	}

	public float pixelXToChart(float pixelX) {
		// Here the guard tests the pixel span, because that span is the divisor of this inverse
		// mapping.
		if (pixelXLeft == pixelXRight) return chartXLeft;

		if (chartXLeft < chartXRight) {
			return chartXLeft + (pixelX-pixelXLeft) * (chartXRight-chartXLeft) /
					(pixelXRight-pixelXLeft);
		} else {
			return chartXLeft - (pixelX-pixelXLeft) * (chartXLeft-chartXRight) /
					(pixelXRight-pixelXLeft);
		}
	}

	public float pixelYToChart(float pixelY) {
		if (pixelYBottom == pixelYTop) return chartYBottom;

		if (chartYBottom < chartYTop) {
			return chartYBottom + (pixelYBottom-pixelY)*(chartYTop-chartYBottom)/
					(pixelYBottom-pixelYTop);
		} else {
			return chartYBottom -
					(pixelYBottom-pixelY)*(chartYBottom-chartYTop)/
							(pixelYBottom-pixelYTop);
		}
	}
}
