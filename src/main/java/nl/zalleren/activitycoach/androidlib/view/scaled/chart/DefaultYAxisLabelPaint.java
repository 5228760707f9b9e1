/*
 * Formats y-axis values and draws them right-aligned, to the left of and above the origin that the
 * caller sets (the axis x at the value's pixel y). getHorizontalSpace and getMarginTop report the
 * room this drawing takes, which the axis painter turns into its left and top margins. Both the
 * margins and the text size are scaled through ScaledViewUtils.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class DefaultYAxisLabelPaint implements ChartYAxisLabelPaint {
	private static final int LABEL_COLOR = 0xff335e6d;
	private static final float LABEL_SIZE = 11;
	private static final float LABEL_MARGIN_RIGHT = 7;
	private static final float LABEL_MARGIN_BOTTOM = 4;

	private Paint paint;
	private float labelMarginRight;
	private float labelMarginBottom;
	private ChartValueFormatter labelFormatter = new ChartValueFormatter();

	public DefaultYAxisLabelPaint(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LABEL_COLOR);
		paint.setTextSize(utils.sizeScaledToPx(LABEL_SIZE));
		// Right alignment makes the x given to drawText the end of the text.
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTypeface(ResourcesCompat.getFont(context, R.font.opensans_regular));
		labelMarginRight = utils.sizeScaledToPx(LABEL_MARGIN_RIGHT);
		labelMarginBottom = utils.sizeScaledToPx(LABEL_MARGIN_BOTTOM);
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
	}

	public ChartValueFormatter getLabelFormatter() {
		return labelFormatter;
	}

	public void setLabelFormatter(ChartValueFormatter labelFormatter) {
		this.labelFormatter = labelFormatter;
	}

	@Override
	public float getMarginTop() {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Room needed above the plot top so the topmost label, drawn above its value's y, is not
		// cut off: full font height plus the bottom gap.
		return metrics.bottom - metrics.top + labelMarginBottom;
	}

	@Override
	public float getHorizontalSpace(Object label) {
		String labelStr = labelFormatter.formatValue(label);
		// E.g. a label measuring 20 px with a right margin of 7 px needs 27 px.
		return paint.measureText(labelStr) + labelMarginRight;
	}

	@Override
	public void drawLabel(Canvas canvas, Object label) {
		// The text ends labelMarginRight left of the origin and its baseline sits
		// labelMarginBottom above it.
		canvas.drawText(labelFormatter.formatValue(label), -labelMarginRight,
				-labelMarginBottom, paint);
	}
}
