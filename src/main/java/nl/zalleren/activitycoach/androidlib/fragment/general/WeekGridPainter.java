/*
 * Paints dashed vertical separators between the week spans of a month chart: one line at each
 * week's left edge plus one at the right edge of the last week, so n weeks give n+1 lines. Lines
 * reach topMargin above and bottomMargin below the plot area, and the margins reported to the
 * chart reserve that space plus half a stroke at each side. All sizes are converted to pixels
 * through ScaledViewUtils in the constructor.
 */
package nl.zalleren.activitycoach.androidlib.fragment.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

public class WeekGridPainter extends ChartLayerPainter {
	private static final int COLOR = 0xFFC6C6C6;
	private static final float TOP_MARGIN = 16f;
	private static final float BOTTOM_MARGIN = 4f;
	private static final float DASH_INTERVAL = 2.75f;

	/**
	 * Positions of the lines come from these labels, normally the list built by
	 * MonthChartProperties for the same chart.
	 */
	private List<ChartXAxisWeekLabel> weekLabels;
	private float topMargin, bottomMargin, strokeWidth;
	private Paint paint;

	public WeekGridPainter(Context context,
			List<ChartXAxisWeekLabel> weekLabels) {
		this.weekLabels = weekLabels;

		ScaledViewUtils sv = new ScaledViewUtils(context);
		topMargin = sv.sizeScaledToPx(TOP_MARGIN);
		bottomMargin = sv.sizeScaledToPx(BOTTOM_MARGIN);
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR);
		paint.setStyle(Paint.Style.STROKE);
		float interval = sv.sizeScaledToPx(DASH_INTERVAL);
		strokeWidth = sv.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH);
		paint.setStrokeWidth(strokeWidth);
		// Each dash is one stroke width long followed by a gap, so a new dash starts every
		// interval pixels, which draws a dotted line.
		paint.setPathEffect(new DashPathEffect(new float[] {
				strokeWidth, interval-strokeWidth
		}, 0));
	}

	@Override
	public float getMarginLeft() {
		// Half the stroke width, which is how far a line drawn at the chart's outermost x position
		// spreads past it.
		return strokeWidth/2f;
	}

	@Override
	public float getMarginRight() {
		return strokeWidth/2f;
	}

	@Override
	public float getMarginTop() {
		return topMargin;
	}

	@Override
	public float getMarginBottom() {
		return bottomMargin;
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
			ChartCoordinates coordinates, long animationPos) {
		// Screen y grows downwards, so subtracting moves the top up and adding moves the bottom
		// down into the reserved margins.
		float pixelTop = coordinates.getPixelYTop() - topMargin;
		float pixelBottom = coordinates.getPixelYBottom() + bottomMargin;

		for (int i=0; i<weekLabels.size(); i++) {
			ChartXAxisWeekLabel label = weekLabels.get(i);
			float pixelX = coordinates.chartXToPixel(label.getStartPos());
			canvas.drawLine(pixelX, pixelTop, pixelX, pixelBottom, paint);
			// Only the final week adds its right edge; the other right edges coincide with the
			// next week's left edge and would be drawn twice.
			if (i == weekLabels.size()-1) {
				pixelX = coordinates.chartXToPixel(label.getEndPos());
				canvas.drawLine(pixelX, pixelTop, pixelX, pixelBottom, paint);
			}
		}
	}
}
