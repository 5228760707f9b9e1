/*
 * Paints the popup for the selected day over the week chart. The popup is a vertical line from the
 * middle of the panel down to the x axis, plus a filled rounded panel placed above the plot.
 * Inside the panel it writes the weekday and date, then the formatted step count followed by the
 * translated steps label. The date and count are set from outside. While the date is null, nothing
 * is drawn and isInPanelArea returns false. calcDimensions recomputes the shared panelRect from
 * the chart's current coordinates before every paint and hit test, so the panel follows layout
 * changes.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;

public class SimplifiedPhysicalActivityWeekDetailLayer
		extends ChartLayerPainter {
	/**
	 * Sizes and offsets in scaled units; the constructor converts each one to pixels once.
	 */
	private static final float STROKE_WIDTH = 2.5f;
	private static final int CORNER_RADIUS = 8;
	private static final int PANEL_WIDTH = 176;
	private static final int PANEL_HEIGHT = 94;
	private static final int PANEL_OFFSET = 44;
	private static final int TEXT_LEFT = 16;
	private static final int TEXT_SPACE = 8;
	private static final int TIME_TEXT_SIZE = 20;
	private static final int TIME_TEXT_BASE = 36;
	private static final int STEP_COUNT_TEXT_SIZE = 27;
	private static final int STEP_COUNT_BASE = 74;
	private static final int STEP_LABEL_TEXT_SIZE = 25;

	private Context context;
	private ChartView chartView;
	private float cornerRadius;
	private int panelWidth, panelHeight, panelOffset;
	private float timeTextBase, stepCountBase;
	private float textLeft, textSpace;
	private Paint linePaint;
	private Paint panelPaint;
	private Paint timePaint;
	private Paint stepCountPaint, stepLabelPaint;
	private I18nDateFormatter weekDayFormat, dateFormat;
	private float lineX;
	/**
	 * A null date means no day is selected and the layer is hidden.
	 */
	private LocalDate date = null;
	private int stepCount = 0;
	/**
	 * Reused by both paint and isInPanelArea, and overwritten by each calcDimensions call.
	 */
	private final RectF panelRect = new RectF();

	public SimplifiedPhysicalActivityWeekDetailLayer(Context context,
			ChartView chartView) {
		this.context = context;
		this.chartView = chartView;

		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		this.cornerRadius = scaleUtils.sizeScaledToPx(CORNER_RADIUS);
		this.panelWidth = Math.round(scaleUtils.sizeScaledToPx(PANEL_WIDTH));
		this.panelHeight =
				Math.round(scaleUtils.sizeScaledToPx(PANEL_HEIGHT));
		this.panelOffset =
				Math.round(scaleUtils.sizeScaledToPx(PANEL_OFFSET));
		this.timeTextBase = scaleUtils.sizeScaledToPx(TIME_TEXT_BASE);
		this.stepCountBase =
				scaleUtils.sizeScaledToPx(STEP_COUNT_BASE);
		this.textLeft = scaleUtils.sizeScaledToPx(TEXT_LEFT);
		this.textSpace = scaleUtils.sizeScaledToPx(TEXT_SPACE);
		float strokeWidth = scaleUtils.sizeScaledToPx(STROKE_WIDTH);
		int textColor = ContextCompat.getColor(context, R.color.text_default);

		this.linePaint = new Paint();
		this.linePaint.setAntiAlias(true);
		this.linePaint.setColor(textColor);
		this.linePaint.setStrokeCap(Paint.Cap.BUTT);
		this.linePaint.setStrokeWidth(strokeWidth);
		this.linePaint.setStyle(Paint.Style.STROKE);

		this.panelPaint = new Paint();
		this.panelPaint.setAntiAlias(true);
		this.panelPaint.setColor(textColor);
		this.panelPaint.setStyle(Paint.Style.FILL);

		this.timePaint = new TextPaint();
		this.timePaint.setAntiAlias(true);
		this.timePaint.setColor(Color.WHITE);
		this.timePaint.setStyle(Paint.Style.FILL);
		this.timePaint.setTextSize(scaleUtils.sizeScaledToPx(
				TIME_TEXT_SIZE));
		this.timePaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.oswald_regular));

		this.stepCountPaint = new TextPaint();
		this.stepCountPaint.setAntiAlias(true);
		this.stepCountPaint.setColor(Color.WHITE);
		this.stepCountPaint.setStyle(Paint.Style.FILL);
		this.stepCountPaint.setTextSize(scaleUtils.sizeScaledToPx(
				STEP_COUNT_TEXT_SIZE));
		this.stepCountPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.oswald_bold));

		this.stepLabelPaint = new TextPaint();
		this.stepLabelPaint.setAntiAlias(true);
		this.stepLabelPaint.setColor(Color.WHITE);
		this.stepLabelPaint.setStyle(Paint.Style.FILL);
		this.stepLabelPaint.setTextSize(scaleUtils.sizeScaledToPx(
				STEP_LABEL_TEXT_SIZE));
		this.stepLabelPaint.setTypeface(ResourcesCompat.getFont(context,
				R.font.oswald_regular));

		this.weekDayFormat = new I18nDateFormatter(context, "EEEE");
		this.dateFormat = new I18nDateFormatter(context, "d MMM");
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}

	public int getStepCount() {
		return stepCount;
	}

	public void setStepCount(int stepCount) {
		this.stepCount = stepCount;
	}

	/**
	 * Hides the panel by dropping the selection.
	 */
	public void clear() {
		date = null;
		stepCount = 0;
	}

	/**
	 * Reserves room above the plot equal to the offset that calcDimensions subtracts from the plot
	 * top, so the panel stays inside the view.
	 */
	@Override
	public float getMarginTop() {
		return this.panelOffset;
	}

	/**
	 * Returns whether the provided coordinates are within the "panel", the
	 * rectangle that shows the date and the step count.
	 *
	 * @param mouseX the x-coordinate of the point
	 * @param mouseY the y-coordinate of the point
	 * @return whether the provided coordinates are within the panel
	 */
	public boolean isInPanelArea(float mouseX, float mouseY) {
		// calcDimensions reads the date, so the no-selection case must return before it is called.
		if (date == null) return false;
		calcDimensions();
		return panelRect.contains(mouseX, mouseY);
	}

	@Override
	public void paint(ChartView view, Canvas canvas,
				   ChartCoordinates coordinates, long animTime) {
		if (date == null) return;

		calcDimensions();

		// The line starts at the panel's vertical middle. The panel is filled afterwards and
		// covers the top part of the line.
		canvas.drawLine(lineX, panelRect.top + panelRect.height() / 2,
				lineX, coordinates.getXAxisPixelY(), linePaint);

		canvas.drawRoundRect(panelRect, cornerRadius, cornerRadius,
				panelPaint);
		float textX = panelRect.left + textLeft;

		// The weekday name gets a capital first letter, the date part is fully upper-cased, and
		// the two are joined with a comma.
		String weekDay = weekDayFormat.format(date);
		canvas.drawText(
				weekDay.substring(0, 1).toUpperCase() + weekDay.substring(1) +
						", " + dateFormat.format(date).toUpperCase(),
				textX, panelRect.top + timeTextBase, timePaint);

		String stepCountString =
				PhysicalActivityUtils.formatSteps(stepCount);
		// The measured width of the count places the steps label right after it, with a gap of
		// textSpace, on the same baseline.
		float stepCountStringWidth =
				stepCountPaint.measureText(stepCountString);
		canvas.drawText(stepCountString, textX,
				panelRect.top + stepCountBase, stepCountPaint);

		canvas.drawText(I18n.ts(context, "steps"),
				textX + stepCountStringWidth + textSpace,
				panelRect.top + stepCountBase, stepLabelPaint);
	}

	/**
	 * Centres the line at chart x dayOfWeek + 0.5, so Monday (1) maps to 1.5. The panel is first
	 * centred on the line, then pushed left so it ends at the right edge, then pushed right so it
	 * starts at the left edge. If the panel is wider than the plot, the left clamp wins. For
	 * example, with a width of 176, lineX at 50 and a left edge of 40, the centred left of -38
	 * becomes 40. The top sits panelOffset above the plot top.
	 */
	private void calcDimensions() {
		ChartCoordinates coordinates = this.chartView.getChartCoordinates();

		// Calculate the left coordinate of the rectangle
		lineX = coordinates.chartXToPixel(date.getDayOfWeek() + 0.5f);
		int leftX = (int)Math.ceil(coordinates.getPixelXLeft());
		int rightX = (int)Math.floor(coordinates.getPixelXRight());
		panelRect.left = Math.round(lineX - panelWidth/2f);
		if (panelRect.left > rightX-panelWidth)
			panelRect.left = rightX-panelWidth;
		if (panelRect.left < leftX) panelRect.left = leftX;
		panelRect.right = panelRect.left+panelWidth;

		panelRect.top = (int)Math.ceil(coordinates.getPixelYTop())-
				panelOffset;
		panelRect.bottom = panelRect.top+panelHeight;
	}
}
