/*
 * Draws one x-axis chart label for an hour value: a two-digit hour followed by a smaller, raised
 * "00", centred on the canvas origin. The constructor builds both text paints from fixed sizes
 * converted to pixels through ScaledViewUtils. getVerticalSpace reports the height that drawLabel
 * fills, so the chart can reserve that space under the axis.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartXAxisLabelPaint;

public class SimplifiedXAxisDateLabelPaint implements ChartXAxisLabelPaint {
	/**
	 * These sizes and offsets are in scaled units; the constructor converts each one to pixels
	 * once, so drawing does no conversion.
	 */
	private static final int LABEL_COLOR = 0xff335e6d;
	private static final int HOUR_TEXT_SIZE = 14;
	private static final int MINUTE_TEXT_SIZE = 7;
	private static final float LABEL_MARGIN = 2f;
	private static final float MINUTE_OFFSET = 6f;

	private Paint hourPaint;
	private Paint minutePaint;
	private float labelMargin;
	private float minuteOffset;

	public SimplifiedXAxisDateLabelPaint(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);
		hourPaint = new TextPaint();
		hourPaint.setAntiAlias(true);
		hourPaint.setColor(LABEL_COLOR);
		hourPaint.setTextSize(utils.sizeScaledToPx(HOUR_TEXT_SIZE));
		hourPaint.setStyle(Paint.Style.FILL);
		hourPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.opensans_semibold));

		minutePaint = new TextPaint();
		minutePaint.setAntiAlias(true);
		minutePaint.setColor(LABEL_COLOR);
		minutePaint.setTextSize(utils.sizeScaledToPx(MINUTE_TEXT_SIZE));
		minutePaint.setStyle(Paint.Style.FILL);
		minutePaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.opensans_regular));

		labelMargin = utils.sizeScaledToPx(LABEL_MARGIN);
		minuteOffset = utils.sizeScaledToPx(MINUTE_OFFSET);
	}

	@Override
	public float getVerticalSpace() {
		Paint.FontMetrics metrics = hourPaint.getFontMetrics();
		// FontMetrics.top is negative, so bottom - top is the full line height; e.g. margin 4px,
		// top -30, bottom 8 gives 4 + 8 + 30 = 42px.
		return labelMargin + metrics.bottom - metrics.top;
	}

	@Override
	public void drawLabel(Canvas canvas, Object value) {
		// The value must be an Integer, or this cast throws ClassCastException.
		int hour = (Integer)value;
		// One day of overflow wraps, so 24 shows as "00" and 25 as "01".
		if (hour >= 24) {
			hour -= 24;
		}
		// Locale.US keeps ASCII digits whatever the device locale is; %02d pads 7 to "07".
		String hourString = String.format(Locale.US, "%02d", hour);
		float hourWidth = hourPaint.measureText(hourString);
		float minuteWidth = minutePaint.measureText("00");
		Paint.FontMetrics fontMetrics = hourPaint.getFontMetrics();
		// Subtracting the negative top puts the baseline so that the tallest glyphs start exactly
		// labelMargin below the origin.
		float y = labelMargin-fontMetrics.top;
		// Starting at minus half of the combined width centres hour plus minutes on x = 0.
		float x = -(hourWidth+minuteWidth)/2f;
		canvas.drawText(hourString, x, y, hourPaint);
		// The minutes start where the hour text ends and sit minuteOffset higher, like a
		// superscript.
		canvas.drawText("00", x+hourWidth, y-minuteOffset, minutePaint);
	}
}
