/*
 * Draws horizontal dashed grid lines at startValue, startValue + interval and so on, walking
 * toward the top of the y range. It stops once a line passes the top, or passes endValue when that
 * is set. The lines run beyond the plot edges by the left and right margins, which ChartView
 * reserves, and the half-stroke top and bottom margins keep edge lines from being clipped.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class ChartGridPainter extends ChartLayerPainter {
	private static final float MARGIN_LEFT = 19;
	private static final float MARGIN_RIGHT = 7;
	private static final int COLOR = 0xffc6c6c6;
	private static final float STROKE_WIDTH = 1;
	private static final float DASH_INTERVAL = 2.75f;

	private Paint paint;
	private float strokeWidth;
	private float dashInterval;
	private float marginLeft, marginRight;
	private float startValue = 0;
	/**
	 * Null means no extra limit, so lines stop only at the top of the y range.
	 */
	private Float endValue = null;
	private float interval = 0;

	public ChartGridPainter(Context context) {
		ScaledViewUtils viewHelper = new ScaledViewUtils(context);
		marginLeft = viewHelper.sizeScaledToPx(MARGIN_LEFT);
		marginRight = viewHelper.sizeScaledToPx(MARGIN_RIGHT);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR);
		paint.setStyle(Paint.Style.STROKE);
		dashInterval = viewHelper.sizeScaledToPx(DASH_INTERVAL);
		// Must run after dashInterval is assigned, since updatePaint reads it to build the dash
		// pattern.
		setStrokeWidth(viewHelper.sizeScaledToPx(STROKE_WIDTH));
	}

	public void setStartValue(float startValue) {
		this.startValue = startValue;
	}

	public void setEndValue(float endValue) {
		this.endValue = endValue;
	}

	public void setInterval(float interval) {
		this.interval = interval;
	}

	public void setStrokeWidth(float strokeWidth) {
		this.strokeWidth = strokeWidth;
		updatePaint();
	}

	public void setDashInterval(float interval) {
		this.dashInterval = interval;
		updatePaint();
	}

	private void updatePaint() {
		paint.setStrokeWidth(strokeWidth);
		// The dash pattern is strokeWidth on, then dashInterval - strokeWidth off, so dashes
		// repeat every dashInterval. A 2 px stroke with a 5.5 px interval gives 2 on and 3.5 off.
		paint.setPathEffect(new DashPathEffect(new float[] {
				strokeWidth, dashInterval-strokeWidth }, 0.0f));
	}

	public void setColor(int color) {
		paint.setColor(color);
	}

	@Override
	public float getMarginLeft() {
		return marginLeft;
	}

	@Override
	public float getMarginRight() {
		return marginRight;
	}

	@Override
	public float getMarginTop() {
		return strokeWidth / 2;
	}

	@Override
	public float getMarginBottom() {
		return strokeWidth / 2;
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
					  ChartCoordinates coordinates, long drawTime) {
		int intervalNum = 0;
		while (true) {
			float chartY = startValue + intervalNum*interval;
			// Compares in the direction of the axis. On a reversed y range values decrease toward
			// the top, so both tests flip.
			if (coordinates.getChartYBottom() < coordinates.getChartYTop()) {
				if (chartY > coordinates.getChartYTop()) break;
				if (endValue != null && chartY > endValue) break;
			} else {
				if (chartY < coordinates.getChartYTop()) break;
				if (endValue != null && chartY < endValue) break;
			}
			float pixelY = coordinates.chartYToPixel(chartY);
			canvas.drawLine(coordinates.getPixelXLeft() - marginLeft, pixelY,
					coordinates.getPixelXRight() + marginRight, pixelY, paint);
			// With a zero interval only the start line is drawn; otherwise every step would repeat
			// the same y forever.
			if (interval == 0) break;
			intervalNum++;
		}
	}
}
