/*
 * Draws an uppercase text label for each bar's x value at the zero line. The label goes above the
 * line for upward bars and below it for downward ones. A label appears only once that bar's
 * animation has started.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * Paints a label at the base of each bar.
 */
public class BarChartLabelDecorator implements BarChartPainter.Decorator {
	private static final int COLOR = 0xFFFFFFFF;
	private final static float TEXT_SIZE = 11;
	private static final float MARGIN = 4;

	private Paint paint;
	private float margin;
	private Map<Integer,String> labels = new LinkedHashMap<>();
	private float labelHeight;

	public BarChartLabelDecorator(Context context) {
		ScaledViewUtils utils = new ScaledViewUtils(context);

		paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR);
		paint.setStyle(Paint.Style.FILL);
		paint.setTypeface(ResourcesCompat.getFont(context, R.font.oswald_semibold));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(utils.sizeScaledToPx(TEXT_SIZE));

		margin = utils.sizeScaledToPx(MARGIN);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics();
		// The distance from the baseline to the top of the tallest glyph. Because drawText places
		// the baseline, adding this height puts a downward label's top a margin below the zero
		// line.
		labelHeight = -fontMetrics.top;
	}

	/**
	 * The keys are chart x values. The map is kept as given, not copied.
	 */
	public void setLabels(Map<Integer, String> labels) {
		this.labels = labels;
	}

	@Override
	public void paintBar(ChartView chartView, Canvas canvas, int x,
						 float pixelX, float zeroPixelY, float barEndY, long time, int[] animTimeSpan) {
		String text = labels.get(x);
		// animTimeSpan is the span BarChartPainter has just computed for this bar. Labels stay
		// hidden until that bar begins growing.
		if (text == null || text.isEmpty() || time < animTimeSpan[0]) {
			return;
		}
		float labelTop;
		// Screen y grows downward, so a bar end at or above the zero line means an upward bar, and
		// its label's baseline sits a margin above the line.
		if (barEndY <= zeroPixelY) {
			labelTop = zeroPixelY - margin;
		} else {
			labelTop = zeroPixelY + margin + labelHeight;
		}
		canvas.drawText(text.toUpperCase(), pixelX, labelTop, paint);
	}

}
