/*
 * Draws a data series as straight segments between consecutive points, with a filled circle marker
 * at each point when the marker radius is above zero, mapping values to pixels through
 * ChartCoordinates. When animated, paint clips the canvas to a rectangle from the left edge whose
 * right side moves along the x range over time. getCurrentAnimXPos computes that edge and returns
 * null when no clipping is needed, and isAnimationFinished relies on that null. Every margin
 * equals the marker radius, leaving room for markers on points at the plot edges. lastPos and
 * currPos are reused fields, so paint allocates no points per frame.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class LineChartPainter extends ChartLayerPainter {
	private static final int DEFAULT_COLOR = 0xff000000;
	private static final float LINE_WIDTH = 1.5f;
	private static final float MARKER_WIDTH = 4.5f;
	private static final int ANIM_GRAPH_MAX_DURATION = 500;

	private int color = DEFAULT_COLOR;
	private List<PointF> values = new ArrayList<>();
	private boolean animated = true;
	private Paint linePaint;
	private Paint markerPaint;
	private float markerRadius;
	private TimeInterpolator interpolator;
	/**
	 * Scratch points shared across paint calls; each holds pixel positions only during one loop.
	 */
	private final PointF lastPos = new PointF();
	private final PointF currPos = new PointF();

	public LineChartPainter(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);

		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(color);

		markerPaint = new Paint();
		markerPaint.setAntiAlias(true);
		markerPaint.setStyle(Paint.Style.FILL);
		markerPaint.setColor(color);

		// Called after both paints exist because setLineWidth writes to linePaint.
		setLineWidth(utils.sizeScaledToPx(LINE_WIDTH));
		setMarkerWidth(utils.sizeScaledToPx(MARKER_WIDTH));

		interpolator = new AccelerateDecelerateInterpolator();
	}

	public void setColor(int color) {
		this.color = color;
		linePaint.setColor(color);
		markerPaint.setColor(color);
	}

	public void setLineWidth(float lineWidth) {
		linePaint.setStrokeWidth(lineWidth);
	}

	public void setMarkerWidth(float markerWidth) {
		// E.g. a marker width of 9 px gives a radius of 4.5 px.
		markerRadius = markerWidth / 2;
	}

	public void setValues(List<PointF> values) {
		this.values = values;
	}

	public boolean isAnimated() {
		return animated;
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	@Override
	public float getMarginLeft() {
		return markerRadius;
	}

	@Override
	public float getMarginRight() {
		return markerRadius;
	}

	@Override
	public float getMarginTop() {
		return markerRadius;
	}

	@Override
	public float getMarginBottom() {
		return markerRadius;
	}

	@Override
	public boolean isAnimationFinished(ChartCoordinates coordinates,
									   long timeDrawn) {
		// The animation counts as finished once no clip position is produced.
		return getCurrentAnimXPos(coordinates, timeDrawn) == null;
	}

	@Override
	public void paint(ChartView view, Canvas canvas,
					  ChartCoordinates coordinates, long timeDrawn) {
		// If the view is animated, clip the canvas. The clipping rectangle
		// is determined by the animation time and the chart coordinates
		Float animXPos = getCurrentAnimXPos(coordinates, timeDrawn);
		if (animXPos != null) {
			canvas.save();
			// The clip reaches markerRadius past the animated x so the marker at that edge shows
			// in full.
			canvas.clipRect(0, 0, animXPos + markerRadius,
					view.getHeight());
		}

		for (int i = 0; i < values.size(); i++) {
			PointF value = values.get(i);
			currPos.x = coordinates.chartXToPixel(value.x);
			currPos.y = coordinates.chartYToPixel(value.y);
			if (i > 0) {
				// Segments start at the second point, since lastPos holds the previous point's
				// pixels.
				canvas.drawLine(lastPos.x, lastPos.y, currPos.x, currPos.y, linePaint);
			}
			if (markerRadius > 0) {
				canvas.drawCircle(currPos.x, currPos.y, markerRadius, markerPaint);
			}
			lastPos.set(currPos);
		}

		if (animXPos != null) {
			canvas.restore();
		}
	}

	private Float getCurrentAnimXPos(ChartCoordinates coordinates,
									 long timeDrawn) {
		// If the view is animated, find the current x position
		if (!animated || values.size() < 2) return null;
		// A range with equal left and right has no extent to animate over.
		float chartXLeft = coordinates.getChartXLeft();
		float chartXRight = coordinates.getChartXRight();
		if (chartXLeft == chartXRight) return null;

		// Get first and last x values, correct for minimum and maximum
		float firstX = values.get(0).x;
		// The x range may run either way; the first x is clamped so it does not start outside the
		// left bound.
		if (chartXLeft < chartXRight) {
			if (firstX < chartXLeft) firstX = chartXLeft;
		} else {
			if (firstX > chartXLeft) firstX = chartXLeft;
		}
		float lastX = values.get(values.size() - 1).x;
		if (chartXLeft < chartXRight) {
			if (lastX > chartXRight) lastX = chartXRight;
		} else {
			if (lastX < chartXRight) lastX = chartXRight;
		}

		if (chartXLeft < chartXRight) {
			// An empty or reversed clamped span has nothing to animate.
			if (firstX >= lastX) return null;
		} else {
			if (firstX <= lastX) return null;
		}

		// Find an anim x position, based on the time spent
		float animPixels = Math.abs(lastX - firstX);
		// The duration scales with the share of the range covered: a span of 50 in a range of 100
		// gives 250 ms, the full range gives 500.
		int animTime = Math.round(ANIM_GRAPH_MAX_DURATION * animPixels /
				Math.abs(chartXRight - chartXLeft));
		// Also covers a duration that rounds to 0, which returns null at once before any division
		// by it.
		if (timeDrawn >= animTime) return null;
		// The elapsed fraction is eased by the interpolator; e.g. 125 of 250 ms gives 0.5, so the
		// edge is halfway along the span.
		float relXPos = animPixels * interpolator.getInterpolation(
				(float)timeDrawn / (float)animTime);
		// The edge moves from the first x in the direction the range runs.
		if (chartXLeft < chartXRight) {
			return coordinates.chartXToPixel(firstX + relXPos);
		} else {
			return coordinates.chartXToPixel(firstX - relXPos);
		}
	}
}
