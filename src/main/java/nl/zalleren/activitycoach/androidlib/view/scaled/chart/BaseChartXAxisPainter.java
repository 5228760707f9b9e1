/*
 * Draws the x axis line at the chart's zero level, leaves tick labels to subclasses through
 * hasLabels and paintLabels, and can add one text label for the whole axis to the left of the
 * plot. The constructor builds the line paint, the tick label paint and the axis label paint, with
 * sizes scaled by ScaledViewUtils. ChartView reads the top and bottom margins to reserve room,
 * then calls paint with the current coordinates.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public abstract class BaseChartXAxisPainter extends ChartAxisPainter {
	private static final float STROKE_WIDTH = 0.75f;
	private static final float LABEL_SIZE = 11;
	private static final float AXIS_LABEL_MARGIN = 7;

	private static final int STROKE_COLOR = 0xffafafaf;

	private static final int LABEL_COLOR = 0xff335e6d;

	private Paint axisPaint;
	private ChartXAxisLabelPaint labelPaint;
	private float strokeWidth;
	private String axisLabel = null;
	private Paint axisLabelPaint;
	private float axisLabelMargin;

	public BaseChartXAxisPainter(Context context) {
		ScaledViewUtils helper = new ScaledViewUtils(context);
		axisPaint = new Paint();
		axisPaint.setStyle(Paint.Style.STROKE);
		// Stored because both margins need it: half the stroke reaches to each side of the line's
		// centre.
		strokeWidth = helper.sizeScaledToPx(STROKE_WIDTH);
		axisPaint.setStrokeWidth(strokeWidth);
		axisPaint.setStrokeCap(Paint.Cap.SQUARE);
		axisPaint.setColor(STROKE_COLOR);
		labelPaint = new DefaultXAxisLabelPaint(context);

		axisLabelPaint = new TextPaint();
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setStyle(Paint.Style.FILL);
		axisLabelPaint.setColor(LABEL_COLOR);
		axisLabelPaint.setTextSize(helper.sizeScaledToPx(LABEL_SIZE));
		axisLabelPaint.setTextAlign(Paint.Align.LEFT);
		axisLabelPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.opensans_regular));
		axisLabelMargin = helper.sizeScaledToPx(AXIS_LABEL_MARGIN);
	}

	public ChartXAxisLabelPaint getLabelPaint() {
		return labelPaint;
	}

	public void setLabelPaint(ChartXAxisLabelPaint labelPaint) {
		this.labelPaint = labelPaint;
	}

	public void setAxisLabel(String axisLabel) {
		this.axisLabel = axisLabel;
	}

	public Paint getAxisLabelPaint() {
		return axisLabelPaint;
	}

	public void setAxisLabelPaint(Paint axisLabelPaint) {
		this.axisLabelPaint = axisLabelPaint;
	}

	public int getAxisColor() {
		return axisPaint.getColor();
	}

	public void setAxisColor(int color) {
		axisPaint.setColor(color);
	}

	@Override
	public float getMarginTop() {
		return strokeWidth/2;
	}

	@Override
	public float getMarginBottom() {
		float margin;
		// Room below the axis is the tick label space, or just half the stroke when there are no
		// labels, and it grows if the axis label reaches lower. Example: an ascent of -20 and a
		// bottom of 5 put the label bottom 0.3*20 + 5 = 11 px down, which beats a tick space of 8.
		if (hasLabels())
			margin = labelPaint.getVerticalSpace();
		else
			margin = strokeWidth/2;

		if (axisLabel != null) {
			Paint.FontMetrics fontMetrics = axisLabelPaint.getFontMetrics();
			float labelBottom = getAxisLabelBaseOffset() + fontMetrics.bottom;
			if (labelBottom > margin) margin = labelBottom;
		}
		return margin;
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
					  ChartCoordinates coordinates, long drawTime) {
		float y = coordinates.getXAxisPixelY();
		canvas.drawLine(coordinates.getPixelXLeft(), y, coordinates.getPixelXRight(),
				y, axisPaint);
		paintLabels(canvas, coordinates);
		if (axisLabel != null) {
			float baseOffset = getAxisLabelBaseOffset();
			y += baseOffset;
			float textWidth = axisLabelPaint.measureText(axisLabel);
			// Ends the axis label axisLabelMargin pixels before the plot's left edge, on the
			// shifted baseline.
			float x = coordinates.getPixelXLeft() - axisLabelMargin -
					textWidth;
			canvas.drawText(axisLabel, x, y, axisLabelPaint);
		}
	}

	/**
	 * Comes to 0.3 of the ascent height below the axis. An ascent of -20 gives 6 px, so the text
	 * sits roughly centred on the line.
	 */
	private float getAxisLabelBaseOffset() {
		Paint.FontMetrics fontMetrics = axisLabelPaint.getFontMetrics();
		// Reduce ascent by the proportion from interline height to text height
		float textHeight = 0.6f;
		return -fontMetrics.ascent * textHeight / 2;
	}

	protected abstract boolean hasLabels();

	/**
	 * Runs after the line is drawn. Subclasses translate the canvas for each label themselves.
	 */
	protected abstract void paintLabels(Canvas canvas,
										ChartCoordinates coordinates);
}
