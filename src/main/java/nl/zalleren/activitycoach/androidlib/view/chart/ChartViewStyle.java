/*
 * Supplies fixed colors and sizes for chart axes, ticks and labels, and builds Paint objects from
 * them scaled to the screen. Line widths are multiplied by the display density, and text sizes by
 * the scaled density, so text also follows the user's font scale. Each getter builds a new paint
 * on every call, so callers may change the result without affecting other callers.
 */
package nl.zalleren.activitycoach.androidlib.view.chart;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.DisplayMetrics;

public class ChartViewStyle {
	/**
	 * Colors are packed ARGB ints with full alpha; sizes and lengths are density-independent
	 * units.
	 */
	public static final int AXIS_COLOR = 0xff505050;
	public static final float AXIS_WIDTH = 1f;
	public static final int AXIS_LABEL_COLOR = 0xff282828;
	public static final float AXIS_LABEL_SIZE = 14f;
	public static final float TICK_WIDTH = 1f;
	public static final int TICK_COLOR = 0xff505050;
	public static final float TICK_LENGTH = 6f;
	public static final int TICK_LABEL_COLOR = 0xff505050;
	public static final float TICK_LABEL_SIZE = 12f;
	public static final int DATA_LABEL_COLOR = 0xff505050;
	public static final float DATA_LABEL_SIZE = 12f;
	public static final float VALUE_LABEL_SPACE = 4f;
	public static final float AXIS_LABEL_SPACE = 8f;
	private Context context;

	public ChartViewStyle(Context context) {
		this.context = context;
	}

	public Paint getAxisLinePaint() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// E.g. on a screen with density 2, the 1 unit axis width becomes a 2 px stroke.
		paint.setStrokeWidth(AXIS_WIDTH * metrics.density);
		// Butt caps end the stroke exactly at its endpoints instead of extending past them.
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setColor(AXIS_COLOR);
		return paint;
	}

	public TextPaint getAxisLabelPaint() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(AXIS_LABEL_COLOR);
		// The scaled density includes the user's font scale; e.g. 14 at scaled density 3 gives 42
		// px text.
		paint.setTextSize(AXIS_LABEL_SIZE * metrics.scaledDensity);
		// Centered, so the label is drawn around the x coordinate it is given.
		paint.setTextAlign(Paint.Align.CENTER);
		return paint;
	}

	/**
	 * Tick and data label paints differ only in their color and size constants; alignment comes
	 * from the caller, which knows on which side of the axis the text sits.
	 */
	public TextPaint getTickLabelPaint(Paint.Align align) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(TICK_LABEL_COLOR);
		paint.setTextSize(TICK_LABEL_SIZE * metrics.scaledDensity);
		paint.setTextAlign(align);
		return paint;
	}

	public TextPaint getDataLabelPaint(Paint.Align align) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		TextPaint paint = new TextPaint();
		paint.setAntiAlias(true);
		paint.setColor(DATA_LABEL_COLOR);
		paint.setTextSize(DATA_LABEL_SIZE * metrics.scaledDensity);
		paint.setTextAlign(align);
		return paint;
	}

	public Paint getTickLinePaint() {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(TICK_WIDTH * metrics.density);
		paint.setStrokeCap(Paint.Cap.BUTT);
		paint.setColor(TICK_COLOR);
		return paint;
	}
}
