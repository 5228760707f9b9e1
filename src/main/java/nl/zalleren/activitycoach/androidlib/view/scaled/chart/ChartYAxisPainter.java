/*
 * Draws a chart's vertical axis: a stroke line at the y-axis pixel x, one value label per entry in
 * the label list, and an optional caption above the plot area. Layout margins come from the
 * pluggable label paint: the left margin is the widest label's horizontal space, and the top
 * margin is the label paint's top margin plus, when a caption is set, the caption's height above
 * its baseline and its gap. paint places each label by translating the canvas to the axis x and
 * the label's pixel y, so the label paint decides alignment relative to that point.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class ChartYAxisPainter extends ChartAxisPainter {
	private static final int STROKE_COLOR = 0xffafafaf;
	private static final int LABEL_COLOR = 0xff335e6d;
	private static final float STROKE_WIDTH = 0.75f;
	private static final float LABEL_SIZE = 11;
	private static final float AXIS_LABEL_MARGIN = 6;

	/**
	 * The value range reported as the axis start and end; both stay 0 until set.
	 */
	private float valueBottom = 0;
	private float valueTop = 0;
	/**
	 * setLabels stores the given list itself, so a later addLabel appends to the caller's list.
	 */
	private List<Float> labels = new ArrayList<>();
	private CharSequence axisLabel = null;
	private Paint axisPaint;
	private float strokeWidth;
	private ChartYAxisLabelPaint labelPaint;
	private Paint axisLabelPaint;
	private float axisLabelMargin;

	public ChartYAxisPainter(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);

		axisPaint = new Paint();
		axisPaint.setStyle(Paint.Style.STROKE);
		// Kept apart from the paint so paint can skip the line entirely when the width is zero or
		// less.
		strokeWidth = utils.sizeScaledToPx(STROKE_WIDTH);
		axisPaint.setStrokeWidth(strokeWidth);
		axisPaint.setStrokeCap(Paint.Cap.SQUARE);
		axisPaint.setColor(STROKE_COLOR);

		labelPaint = new DefaultYAxisLabelPaint(context);

		axisLabelPaint = new TextPaint();
		axisLabelPaint.setAntiAlias(true);
		axisLabelPaint.setStyle(Paint.Style.FILL);
		axisLabelPaint.setColor(LABEL_COLOR);
		axisLabelPaint.setTextSize(utils.sizeScaledToPx(LABEL_SIZE));
		axisLabelPaint.setTextAlign(Paint.Align.LEFT);
		axisLabelPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.opensans_regular));
		axisLabelMargin = utils.sizeScaledToPx(AXIS_LABEL_MARGIN);
	}

	public void setValueBottom(float valueBottom) {
		this.valueBottom = valueBottom;
	}

	public void setValueTop(float valueTop) {
		this.valueTop = valueTop;
	}

	public void setLabels(List<Float> labels) {
		this.labels = labels;
	}

	public void addLabel(float label) {
		labels.add(label);
	}

	public ChartYAxisLabelPaint getLabelPaint() {
		return labelPaint;
	}

	public void setLabelPaint(ChartYAxisLabelPaint labelPaint) {
		this.labelPaint = labelPaint;
	}

	public void setAxisLabel(CharSequence axisLabel) {
		this.axisLabel = axisLabel;
	}

	public Paint getAxisLabelPaint() {
		return axisLabelPaint;
	}

	public void setAxisLabelPaint(Paint axisLabelPaint) {
		this.axisLabelPaint = axisLabelPaint;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
		axisPaint.setStrokeWidth(strokeWidth);
	}

	@Override
	public float getMarginLeft() {
		float result = 0;
		// An empty label list gives a left margin of 0.
		for (Float label : labels) {
			float spaceNeeded = labelPaint.getHorizontalSpace(label);
			if (spaceNeeded > result) result = spaceNeeded;
		}
		return result;
	}

	@Override
	public float getMarginTop() {
		float result = labelPaint.getMarginTop();
		if (axisLabel != null) {
			Paint.FontMetrics fm = axisLabelPaint.getFontMetrics();
			// fm.top is negative (above the baseline), so subtracting it adds the caption's
			// height; e.g. top -12 with a margin of 6 adds 18.
			result += axisLabelMargin - fm.top;
		}
		return result;
	}

	@Override
	public float getValueStart() {
		return valueBottom;
	}

	@Override
	public float getValueEnd() {
		return valueTop;
	}

	@Override
	public void paint(ChartView view, Canvas canvas,
					  ChartCoordinates coordinates, long timeDrawn) {
		float axisPositionX = coordinates.getYAxisPixelX();

		// Draw the axis itself
		if (strokeWidth > 0) {
			// The line starts above the plot top by the label paint's top margin, the same space
			// getMarginTop reserves, so it also spans the area of the topmost label.
			canvas.drawLine(axisPositionX,
					coordinates.getPixelYTop() - labelPaint.getMarginTop(),
					axisPositionX, coordinates.getPixelYBottom(), axisPaint);
		}

		// Draw axis labels
		for (Float label : labels) {
			float vertPos = coordinates.chartYToPixel(label);
			// save and restore keep each label's translation from adding to the next one.
			canvas.save();
			canvas.translate(axisPositionX, vertPos);
			labelPaint.drawLabel(canvas, label);
			canvas.restore();
		}

		// Draw axis label (if any)
		if (axisLabel != null) {
			// The caption baseline sits axisLabelMargin above the reserved label space, and it is
			// drawn left-aligned at the view's left padding, not at the axis x.
			float vertPos = coordinates.getPixelYTop() - labelPaint.getMarginTop(
					) - axisLabelMargin;
			canvas.drawText(axisLabel, 0, axisLabel.length(), view.getPaddingLeft(),
					vertPos, axisLabelPaint);
		}
	}
}
