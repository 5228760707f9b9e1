package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

/**
 * Chart layer that shows the step count of a selected hour in a detail panel
 * above the chart.
 */
public class SimplifiedPhysicalActivityDayDetailLayer
		extends ChartLayerPainter {
	/**
	 * Panel sizes, offsets and text sizes are in DP and are converted to pixels once in the
	 * constructor.
	 */
	private static final int PANEL_WIDTH = 176;
	private static final int PANEL_HEIGHT = 94;

	/**
	 * The distance that the panel extends above the top of the chart, in DP.
	 */
	private static final int PANEL_OFFSET = 44;

	private static final float STROKE_WIDTH = 2.5f;
	private static final int CORNER_RADIUS = 8;
	private static final int TEXT_LEFT = 16;
	private static final int TEXT_SPACE = 8;
	private static final int TIME_TEXT_SIZE = 20;
	private static final int TIME_TEXT_BASE = 36;
	private static final int STEP_COUNT_TEXT_SIZE = 27;
	private static final int STEP_COUNT_BASE = 74;
	private static final int STEP_LABEL_TEXT_SIZE = 25;

	private Context context;
	private ChartView chartView;

	private Paint linePaint;
	private Paint panelPaint;
	private Paint timePaint;
	private Paint stepCountPaint;
	private Paint stepLabelPaint;

	private float cornerRadius;
	private int panelWidth;
	private int panelHeight;
	private int panelOffset;
	private float timeTextBase;
	private float stepCountBase;
	private float textLeft;
	private float textSpace;

	/**
	 * -1 means no panel is shown; paint and isInPanelArea then do nothing.
	 */
	private int hour = -1;
	private int stepCount = 0;

	private float lineX;
	private final RectF panelRect = new RectF();

	public SimplifiedPhysicalActivityDayDetailLayer(Context context,
			ChartView chartView) {
		this.context = context;
		this.chartView = chartView;

		ScaledViewUtils viewUtils = new ScaledViewUtils(context);
		cornerRadius = viewUtils.sizeScaledToPx(CORNER_RADIUS);
		panelWidth = Math.round(viewUtils.sizeScaledToPx(PANEL_WIDTH));
		panelHeight = Math.round(viewUtils.sizeScaledToPx(PANEL_HEIGHT));
		panelOffset = Math.round(viewUtils.sizeScaledToPx(PANEL_OFFSET));
		timeTextBase = viewUtils.sizeScaledToPx(TIME_TEXT_BASE);
		stepCountBase = viewUtils.sizeScaledToPx(STEP_COUNT_BASE);
		textLeft = viewUtils.sizeScaledToPx(TEXT_LEFT);
		textSpace = viewUtils.sizeScaledToPx(TEXT_SPACE);
		float strokeWidth = viewUtils.sizeScaledToPx(STROKE_WIDTH);

		int color = ContextCompat.getColor(context, R.color.text_default);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(color);
		linePaint.setStrokeCap(Paint.Cap.BUTT);
		linePaint.setStrokeWidth(strokeWidth);
		linePaint.setStyle(Paint.Style.STROKE);
		panelPaint = new Paint();
		panelPaint.setAntiAlias(true);
		panelPaint.setColor(color);
		panelPaint.setStyle(Paint.Style.FILL);
		timePaint = new TextPaint();
		timePaint.setAntiAlias(true);
		timePaint.setColor(Color.WHITE);
		timePaint.setStyle(Paint.Style.FILL);
		timePaint.setTextSize(viewUtils.sizeScaledToPx(TIME_TEXT_SIZE));
		Typeface font = ResourcesCompat.getFont(context,
				R.font.oswald_regular);
		timePaint.setTypeface(font);
		stepCountPaint = new TextPaint();
		stepCountPaint.setAntiAlias(true);
		stepCountPaint.setColor(Color.WHITE);
		stepCountPaint.setStyle(Paint.Style.FILL);
		stepCountPaint.setTextSize(
				viewUtils.sizeScaledToPx(STEP_COUNT_TEXT_SIZE));
		font = ResourcesCompat.getFont(context, R.font.oswald_bold);
		stepCountPaint.setTypeface(font);
		stepLabelPaint = new TextPaint();
		stepLabelPaint.setAntiAlias(true);
		stepLabelPaint.setColor(Color.WHITE);
		stepLabelPaint.setStyle(Paint.Style.FILL);
		stepLabelPaint.setTextSize(
				viewUtils.sizeScaledToPx(STEP_LABEL_TEXT_SIZE));
		font = ResourcesCompat.getFont(context, R.font.oswald_regular);
		stepLabelPaint.setTypeface(font);
	}

	/**
	 * Returns the active hour of the day (between 0 and 23), or -1 if no detail
	 * view is shown.
	 *
	 * @return the hour or -1
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * Sets the active hour of the day (between 0 and 23), or -1 if no detail
	 * view is shown.
	 *
	 * @param hour the hour or -1
	 */
	public void setHour(int hour) {
		this.hour = hour;
	}

	/**
	 * Returns the step count for the hour.
	 *
	 * @return the step count
	 */
	public int getStepCount() {
		return stepCount;
	}

	/**
	 * Sets the step count for the hour.
	 *
	 * @param stepCount the step count
	 */
	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	/**
	 * Clears the active hour and step count.
	 */
	public void clear() {
		hour = -1;
		stepCount = 0;
	}

	@Override
	public float getMarginTop() {
		// Reserves the same distance that calcDimensions places the panel above the chart top, so
		// the raised panel stays inside the view.
		return panelOffset;
	}

	/**
	 * Returns whether the position is in the panel area. Returns always false
	 * if {@link #hour} is -1.
	 *
	 * @param x the X coordinate (in pixels)
	 * @param y the Y coordinate (in pixels)
	 * @return whether the X and Y coordinates are in the panel area
	 */
	public boolean isInPanelArea(float x, float y) {
		if (hour == -1) return false;
		// panelRect is only set by calcDimensions, so it is recomputed here instead of relying on
		// the value from the last paint.
		calcDimensions();
		return panelRect.contains(x, y);
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
			ChartCoordinates chartCoordinates, long currentTime) {
		if (hour == -1) return;

		calcDimensions();

		// Draw a line from the middle of the panel down to the X axis
		float startY = panelRect.top + (panelRect.height() / 2f);
		float stopY = chartCoordinates.getXAxisPixelY();
		// The line is drawn before the panel, so the filled panel covers its upper half and it
		// appears to hang from the panel's bottom edge.
		canvas.drawLine(lineX, startY, lineX, stopY, linePaint);

		// Draw panel
		canvas.drawRoundRect(panelRect, cornerRadius, cornerRadius, panelPaint);

		// Draw hour label
		int startHour = hour;
		// Wraps at midnight, so hour 23 shows "23:00 – 00:00".
		int stopHour = (hour + 1) % 24;
		float textX = panelRect.left + textLeft;
		// A fixed locale keeps the digits and zero padding the same on every device.
		String hourText = String.format(Locale.US, "%02d:00 \u2013 %02d:00",
				startHour, stopHour);
		canvas.drawText(hourText, textX, panelRect.top + timeTextBase,
				timePaint);

		// Draw step count
		String stepCountString = PhysicalActivityUtils
				.formatSteps(stepCount);
		textX = panelRect.left + textLeft;
		canvas.drawText(stepCountString, textX,
				panelRect.top + stepCountBase, stepCountPaint);
		// Advance past the drawn number so the label starts after it, plus textSpace.
		textX += stepCountPaint.measureText(stepCountString);

		// Draw "steps" text
		String stepsString = I18n.ts(context, "steps");
		textX += textSpace;
		canvas.drawText(stepsString, textX,
				panelRect.top + stepCountBase, stepLabelPaint);
	}

	private void calcDimensions() {
		ChartCoordinates chartCoordinates = chartView.getChartCoordinates();

		// Calculate line and panel X position
		lineX = chartCoordinates.chartXToPixel(hour + 0.5f);
		// Rounding inwards keeps the panel within whole pixels of the chart area.
		int left = (int)Math.ceil(chartCoordinates.getPixelXLeft());
		int right = (int)Math.floor(chartCoordinates.getPixelXRight());
		// Centre the panel on the line, e.g. lineX 300 and panel width 176 px give left 212.
		panelRect.left = Math.round(lineX - (panelWidth / 2f));
		// The right edge is clamped first and the left edge last, so on a chart narrower than the
		// panel the left edge wins and the panel overflows to the right.
		if (panelRect.left > right - panelWidth) {
			panelRect.left = right - panelWidth;
		}
		if (panelRect.left < left) {
			panelRect.left = left;
		}
		panelRect.right = panelRect.left + panelWidth;

		// Calculate panel top
		panelRect.top = (int)Math.ceil(chartCoordinates.getPixelYTop())
				- panelOffset;
		panelRect.bottom = panelRect.top + panelHeight;
	}
}
