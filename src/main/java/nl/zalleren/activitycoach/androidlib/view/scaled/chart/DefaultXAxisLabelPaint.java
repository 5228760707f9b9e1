/*
 * Formats x-axis values with a ChartValueFormatter and draws them centred on the canvas origin,
 * with the text hanging below it. getVerticalSpace reports the height drawLabel uses: the full
 * font line height from top to bottom plus a small scaled margin, so the caller can reserve that
 * room under the plot.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class DefaultXAxisLabelPaint implements ChartXAxisLabelPaint {
	private static final int LABEL_COLOR = 0xff335e6d;
	private static final float LABEL_SIZE = 11;
	private static final float LABEL_MARGIN = 2;

	private Paint paint;
	private float labelMargin;
	private ChartValueFormatter labelFormatter = new ChartValueFormatter();

	public DefaultXAxisLabelPaint(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LABEL_COLOR);
		paint.setTextSize(utils.sizeScaledToPx(LABEL_SIZE));
		// Centre alignment makes x 0 in drawLabel the midpoint of the label.
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(ResourcesCompat.getFont(context, R.font.opensans_regular));
		labelMargin = utils.sizeScaledToPx(LABEL_MARGIN);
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
	public float getVerticalSpace() {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// E.g. top -15, bottom 4 and a margin of 2 give 4 + 15 + 2 = 21 px.
		return metrics.bottom - metrics.top + labelMargin;
	}

	@Override
	public void drawLabel(Canvas canvas, Object value) {
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Subtracting the negative top puts the text's upper edge exactly labelMargin below the
		// origin.
		float vertPos = labelMargin - metrics.top;
		canvas.drawText(labelFormatter.formatValue(value), 0, vertPos, paint);
	}
}
