/*
 * Draws a rounded popup box above a chart for one selected day, with a vertical line from the box
 * down to the x axis at that day's column. The box shows the formatted date, an optional wrapped
 * label, the resting heart rate value and its unit. The constructor converts every scaled size to
 * pixels once and builds the paints and label layout. The setters store the selection and `paint`
 * derives the column from the days between start date and date. `setStartDate` and `setDate` must
 * both be called before painting, because `paint` skips all drawing while the date is null.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class HeartRateDetailLayer extends ChartLayerPainter {
	private static final float LINE_WIDTH = 1.5f;

	/**
	 * Sizes below are in scaled units and are converted to pixels in the constructor, so they keep
	 * their proportions on any screen density.
	 */
	private static final int CORNER_RADIUS = 8;

	private static final int BOX_WIDTH = 112;
	private static final int BOX_HEIGHT = 74;
	private static final int DATE_BASE = 17;

	/**
	 * The box top sits this far above the chart's top pixel, and `getMarginTop` reports the same
	 * amount to the chart.
	 */
	private static final int MARGIN_TOP = 28;
	private static final int COLOR = 0xff325E6D;
	private static final int LABEL_TEXT_SIZE = 14;

	/**
	 * Value baselines are measured from the box top: one for use beside the label, the other for
	 * when the value is centred without a label.
	 */
	private static final int VALUE_BASE = 60;
	private static final int VALUE_BASE_NO_LABEL = 54;
	private static final int VALUE_TEXT_SIZE = 16;
	private static final int VALUE_LABEL_LEFT = 9;
	private static final int VALUE_LABEL_WIDTH = 55;
	private static final int VALUE_LEFT = 66;
	private static final int VALUE_UNIT_MARGIN = 3;

	private Context context;

	private LocalDate startDate = null;
	private LocalDate date = null;
	private String dateText;
	private int restingHeartRate = 0;
	/**
	 * Added to the day index before it is converted to a pixel x, so the line can land on a
	 * column's centre rather than its edge.
	 */
	private float xoffset = 0;

	private float marginTop;
	private float boxWidth;
	private float boxHeight;
	private float cornerRadius;
	private float dateBase;
	private int valueBase;
	private int valueBaseNoLabel;
	private TextPaint valueLabelPaint = null;
	/**
	 * Stays null when the label text is "EMPTY"; `paint` picks between the two value layouts with
	 * a null check on this field.
	 */
	private StaticLayout valueLabelLayout = null;
	/**
	 * Offset from the box top at which the label layout is drawn, chosen so its last line shares
	 * the value's baseline.
	 */
	private int valueLabelTop;
	private int valueLabelLeft;
	private float valueLeft;
	private float valueUnitMargin;
	private String unitText;

	private final RectF boxRect = new RectF();

	private Paint boxPaint;
	private Paint linePaint;
	private Paint datePaint;
	private Paint valuePaint;

	public HeartRateDetailLayer(Context context) {
		this.context = context;

		ScaledViewUtils viewUtils = new ScaledViewUtils(context);
		marginTop = viewUtils.sizeScaledToPx(MARGIN_TOP);
		boxWidth = viewUtils.sizeScaledToPx(BOX_WIDTH);
		boxHeight = viewUtils.sizeScaledToPx(BOX_HEIGHT);
		cornerRadius = viewUtils.sizeScaledToPx(CORNER_RADIUS);

		boxPaint = new Paint();
		boxPaint.setAntiAlias(true);
		boxPaint.setColor(COLOR);
		boxPaint.setStyle(Paint.Style.FILL);

		float lineWidth = viewUtils.sizeScaledToPx(LINE_WIDTH);
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setColor(COLOR);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);
		linePaint.setStrokeCap(Paint.Cap.BUTT);

		Typeface boldFont = ResourcesCompat.getFont(context,
				R.font.oswald_regular);
		dateBase = viewUtils.sizeScaledToPx(DATE_BASE);
		float textSize = viewUtils.sizeScaledToPx(LABEL_TEXT_SIZE);
		datePaint = new TextPaint();
		datePaint.setAntiAlias(true);
		datePaint.setColor(0xffffffff);
		datePaint.setStyle(Paint.Style.FILL);
		datePaint.setTypeface(boldFont);
		datePaint.setTextSize(textSize);
		datePaint.setTextAlign(Paint.Align.CENTER);

		valueBase = Math.round(viewUtils.sizeScaledToPx(VALUE_BASE));
		valueBaseNoLabel = Math.round(
				viewUtils.sizeScaledToPx(VALUE_BASE_NO_LABEL));
		valueLabelPaint = new TextPaint();
		valueLabelPaint.setAntiAlias(true);
		valueLabelPaint.setColor(0xffffffff);
		valueLabelPaint.setStyle(Paint.Style.FILL);
		valueLabelPaint.setTypeface(boldFont);
		valueLabelPaint.setTextSize(textSize);

		String label = I18n.ts(context, "resting_heart_rate__popup");
		if (!label.equals("EMPTY")) {
			// Only set the value and label base line if the label is not
			// empty, otherwise we will not position the value text anyway
			int valueLabelWidth = Math.round(viewUtils.sizeScaledToPx(
					VALUE_LABEL_WIDTH));
			// Upper-cases the first character only; the rest keeps the translation's case.
			label = label.substring(0, 1).toUpperCase() + label.substring(1);
			// Wraps the label to `valueLabelWidth` pixels, with a 0.825 spacing multiplier that
			// pulls wrapped lines closer together.
			valueLabelLayout = new StaticLayout(label, valueLabelPaint,
					valueLabelWidth, Layout.Alignment.ALIGN_NORMAL, 0.825f, 0,
					true);
			// Example: a two-line label whose last baseline is 36 px, with `valueBase` at 60 px,
			// gives a top offset of 24 px.
			valueLabelTop = valueBase - valueLabelLayout.getLineBaseline(
					valueLabelLayout.getLineCount() - 1);
			valueLabelLeft = Math.round(viewUtils.sizeScaledToPx(
					VALUE_LABEL_LEFT));
			valueLeft = viewUtils.sizeScaledToPx(VALUE_LEFT);
		}

		valuePaint = new TextPaint();
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(0xffffffff);
		valuePaint.setStyle(Paint.Style.FILL);
		Typeface semiboldFont = ResourcesCompat.getFont(context,
				R.font.oswald_semibold);
		valuePaint.setTypeface(semiboldFont);
		valuePaint.setTextSize(viewUtils.sizeScaledToPx(VALUE_TEXT_SIZE));
		valueUnitMargin = viewUtils.sizeScaledToPx(VALUE_UNIT_MARGIN);

		// The unit is drawn right after the number in both layouts, using the label paint.
		unitText = I18n.ts(context, "heart_rate_bpm");
	}

	public LocalDate getStartDate() {
		return startDate;
	}

	public void setStartDate(LocalDate startDate) {
		this.startDate = startDate;
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
		// The date is formatted once here rather than on every paint; a null date leaves the old
		// text, which is unused because `paint` returns early.
		if (date != null) {
			dateText = new I18nDateFormatter(context,
					I18n.ts(context, "medium_date_format")).format(date);
		}
	}

	public int getRestingHeartRate() {
		return restingHeartRate;
	}

	public void setRestingHeartRate(int restingHeartRate) {
		this.restingHeartRate = restingHeartRate;
	}

	public float getXoffset() {
		return xoffset;
	}

	public void setXoffset(float xoffset) {
		this.xoffset = xoffset;
	}

	/**
	 * Uses the same top and height as `paint`, so callers can treat a touch above this y as a
	 * touch on the box.
	 */
	public float getBoxBottom(ChartCoordinates chartCoordinates) {
		return chartCoordinates.getPixelYTop() - marginTop + boxHeight;
	}

	@Override
	public float getMarginTop() {
		return marginTop;
	}

	@Override
	public void paint(ChartView chartView, Canvas canvas,
			ChartCoordinates chartCoordinates, long animationTimeMs) {
		if (date == null) {
			return;
		}
		// The column is the day offset from the start date. Example: a start date on the 1st and a
		// date on the 5th give column 4, plus `xoffset`.
		int bookedDays = Days.daysBetween(startDate, date).getDays();
		float axisLeft = chartCoordinates.chartXToPixel(bookedDays + xoffset);
		float panelTop = chartCoordinates.getPixelYTop() - marginTop;
		// The line starts at the box's vertical centre and is drawn first, so the box covers its
		// upper half.
		canvas.drawLine(axisLeft, panelTop + boxHeight / 2.0f, axisLeft,
				chartCoordinates.getXAxisPixelY(), linePaint);

		// Centres the box on the line, then clamps it inside the plot. Example: with the line at
		// x=30 px, a left edge at 20 px and a box width of 112 px, the left edge moves from -26 px
		// to 20 px.
		float panelLeft = axisLeft - boxWidth / 2.0f;
		if (panelLeft < chartCoordinates.getPixelXLeft()) {
			panelLeft = chartCoordinates.getPixelXLeft();
		} else if (panelLeft + boxWidth > chartCoordinates.getPixelXRight()) {
			panelLeft = chartCoordinates.getPixelXRight() - boxWidth;
		}

		boxRect.set(panelLeft, panelTop, panelLeft + boxWidth,
				panelTop + boxHeight);
		canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, boxPaint);
		canvas.drawText(dateText, panelLeft + boxWidth / 2.0f,
				panelTop + dateBase, datePaint);

		if (valueLabelLayout != null) {
			// A StaticLayout draws at the canvas origin, so the canvas is translated to the label
			// position and restored afterwards.
			canvas.save();
			canvas.translate(panelLeft + valueLabelLeft,
					panelTop + valueLabelTop);
			valueLabelLayout.draw(canvas);
			canvas.restore();
		}

		String valueText = Integer.toString(restingHeartRate);
		float left;
		float base;
		float valueTextWidth = valuePaint.measureText(valueText);
		if (valueLabelLayout != null) {
			left = valueLeft;
			base = valueBase;
		} else {
			float unitTextWidth = valueLabelPaint.measureText(unitText);
			float totalWidth = valueTextWidth + valueUnitMargin + unitTextWidth;
			left = (boxWidth / 2.0f) - (totalWidth / 2.0f);
			base = valueBaseNoLabel;
		}
		canvas.drawText(valueText, panelLeft + left, panelTop + base,
				valuePaint);
		canvas.drawText(unitText,
				panelLeft + left + valueTextWidth + valueUnitMargin,
				panelTop + base, valueLabelPaint);
	}
}
