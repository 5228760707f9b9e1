package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDateTime;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * A layer to display a heart rate value details for one time interval of a
 * chart.
 * Displays a vertical line at the time, with a rounded rectangle containing
 * the time and heart rate value above the chart.
 */
@SuppressWarnings("WeakerAccess")
public class HeartRateDayDetailLayer extends ChartLayerPainter {
    /**
     * Shared by the box fill and the vertical line so both read as one marker.
     */
    private static final int COLOR = 0xff325e6d;
    /**
     * The two text baselines are offsets from the box top in scaled units, so they move with the
     * box when the chart top moves.
     */
    private static final float TIME_BASE = 20f;
    private static final float VALUE_BASE = 42f;
    /**
     * This is only the lower bound. The constructor widens the box when the measured label row
     * needs more room.
     */
    private static final int MIN_BOX_WIDTH = 112;
    private static final int BOX_HEIGHT = 56;
    private static final int BOX_MARGIN_TOP = 34;
    private static final int BOX_MARGIN_RIGHT = 22;
    private static final int LINE_MARGIN_TOP = 24;
    private static final int HORZ_TEXT_PADDING = 4;
    private static final float LINE_WIDTH = 1.5f;
    private static final int CORNER_RADIUS = 8;
    private static final int TEXT_SIZE = 14;
    private static final int VALUE_TEXT_SIZE = 16;
    private static final int HEART_RATE_VALUE_MARGIN = 8;
    private static final int VALUE_UNIT_MARGIN = 4;

    private LocalDateTime startTime = null;
    private LocalDateTime time = null;
    private int heartRate = 0;
    private float xoffset = 0f;

    private Context context;
    private String dateTimeText, heartRateText, bpmText;
    private float heartRateWidth, bpmWidth;
    private final RectF boxRect = new RectF();
    private float boxMarginTop, boxMarginRight, lineMarginTop;
    private float timeBase, valueBase;
    private float boxWidth, boxHeight, cornerRadius;
    private Paint boxPaint, linePaint;
    private Paint timePaint, heartRatePaint, valuePaint, bpmPaint;
    private int heartRateValueMargin, valueUnitMargin;

    /**
     * Constructs a new instance.
     *
     * @param context the context
     */
    public HeartRateDayDetailLayer(Context context) {
        this.context = context;
        ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);

        // Cache pixel values
        boxMarginTop = scaledViewUtils.sizeScaledToPx(BOX_MARGIN_TOP);
        boxMarginRight = scaledViewUtils.sizeScaledToPx(BOX_MARGIN_RIGHT);
        lineMarginTop = scaledViewUtils.sizeScaledToPx(LINE_MARGIN_TOP);
        // The box starts at the minimum width and may only grow below.
        boxWidth = scaledViewUtils.sizeScaledToPx(MIN_BOX_WIDTH);
        boxHeight = scaledViewUtils.sizeScaledToPx(BOX_HEIGHT);
        cornerRadius = scaledViewUtils.sizeScaledToPx(CORNER_RADIUS);

        // Create paint objects
        boxPaint = new Paint();
        boxPaint.setAntiAlias(true);
        boxPaint.setColor(COLOR);
        boxPaint.setStyle(Paint.Style.FILL);

        float lineWidth = scaledViewUtils.sizeScaledToPx(LINE_WIDTH);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeCap(Paint.Cap.BUTT);

        float textSize = scaledViewUtils.sizeScaledToPx(TEXT_SIZE);
        float valueSize = scaledViewUtils.sizeScaledToPx(VALUE_TEXT_SIZE);
        Typeface oswaldRegular =
                ResourcesCompat.getFont(context, R.font.oswald_regular);
        Typeface oswaldMedium =
                ResourcesCompat.getFont(context, R.font.oswald_medium);

        timePaint = new TextPaint();
        timePaint.setAntiAlias(true);
        timePaint.setColor(Color.WHITE);
        timePaint.setStyle(Paint.Style.FILL);
        timePaint.setTypeface(oswaldRegular);
        timePaint.setTextAlign(Paint.Align.CENTER);
        timePaint.setTextSize(textSize);

        heartRatePaint = new TextPaint();
        heartRatePaint.setAntiAlias(true);
        heartRatePaint.setColor(Color.WHITE);
        heartRatePaint.setStyle(Paint.Style.FILL);
        heartRatePaint.setTypeface(oswaldRegular);
        heartRatePaint.setTextSize(textSize);

        valuePaint = new TextPaint();
        valuePaint.setAntiAlias(true);
        valuePaint.setColor(Color.WHITE);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTypeface(oswaldMedium);
        valuePaint.setTextSize(valueSize);

        bpmPaint = new TextPaint();
        bpmPaint.setAntiAlias(true);
        bpmPaint.setColor(Color.WHITE);
        bpmPaint.setStyle(Paint.Style.FILL);
        bpmPaint.setTypeface(oswaldMedium);
        bpmPaint.setTextSize(textSize);

        // Calculate pixel size for paddings and margins
        float horzTextPadding = scaledViewUtils.sizeScaledToPx(HORZ_TEXT_PADDING);
        heartRateValueMargin = Math.round(
                scaledViewUtils.sizeScaledToPx(HEART_RATE_VALUE_MARGIN));
        valueUnitMargin = Math.round(
                scaledViewUtils.sizeScaledToPx(VALUE_UNIT_MARGIN));

        // Calculate size of label text
        heartRateText = I18n.ts(context, "heart_rate");
        // Capitalizes the first character of the translated label, so the "heart_rate" translation
        // must not be empty.
        heartRateText = heartRateText.substring(0, 1).toUpperCase() +
                heartRateText.substring(1);
        bpmText = I18n.ts(context, "heart_rate_bpm");
        heartRateWidth = heartRatePaint.measureText(heartRateText);
        // Room is reserved for three digits in the value font. The box is not resized in paint, so
        // a wider value can overflow it.
        float valueWidth = valuePaint.measureText("000");
        bpmWidth = bpmPaint.measureText(bpmText);

        // Calculate box width
        float minBoxWidth = heartRateWidth + horzTextPadding +
                heartRateValueMargin + valueWidth + valueUnitMargin + bpmWidth +
                horzTextPadding;
        if (minBoxWidth > boxWidth) boxWidth = minBoxWidth;

        // Pre-calculate static fields
        timeBase = scaledViewUtils.sizeScaledToPx(TIME_BASE);
        valueBase = scaledViewUtils.sizeScaledToPx(VALUE_BASE);
    }

    /**
     * Returns the start time from which the minutes on the x-axis are
     * counted.
     *
     * @return the start time
     */
    public LocalDateTime getStartTime() {
        return startTime;
    }

    /**
     * Sets the start time.
     *
     * @param startTime the start time
     * @see #getStartTime()
     */
    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the time for which to show heart rate details.
     *
     * @return the time
     */
    public LocalDateTime getTime() {
        return time;
    }

    /**
     * Sets the time for which to show heart rate details.
     *
     * @param time the time
     * @see #getTime()
     */
    public void setTime(LocalDateTime time) {
        this.time = time;
        // A null time leaves the old text in place. This is harmless because paint draws nothing
        // while time is null.
        if (time != null) {
            I18nDateFormatter dateFormat = new I18nDateFormatter(context,
                    I18n.ts(context, "short_date_month_format"));
            // Always a 24-hour clock, whatever the locale's date format.
            DateTimeFormatter timeFormat = DateTimeFormat.forPattern("HH:mm");
            dateTimeText = dateFormat.format(time.toLocalDate()).toUpperCase() +
                    " - " + timeFormat.print(time);
        }
    }

    /**
     * Returns the heart rate value.
     *
     * @return the heart rate (heartbeats per minute)
     */
    public int getHeartRate() {
        return heartRate;
    }

    /**
     * Sets the heart rate value.
     *
     * @param heartRate the heart rate (heartbeats per minute)
     * @see #getHeartRate
     */
    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * Returns the time axis offset.
     *
     * @return the time axis offset (in minutes)
     */
    public float getXoffset() {
        return xoffset;
    }

    /**
     * Sets the time axis offset.
     *
     * @param xoffset the time axis offset (in minutes)
     */
    public void setXoffset(float xoffset) {
        this.xoffset = xoffset;
    }

    /**
     * Returns the pixel y-coordinate at which the bottom of the heart rate
     * details box is displayed. Used to determine whether or not the user
     * does something with the box.
     *
     * @param chartCoordinates the chart coordinates
     * @return the y-coordinate of the bottom of the box (in pixels)
     */
    public float getBoxBottom(ChartCoordinates chartCoordinates) {
        // Must match the top + boxHeight used in paint, or touch hit-testing will disagree with
        // what is drawn. It depends only on fixed sizes, so every instance gives the same result.
        return (chartCoordinates.getPixelYTop() - boxMarginTop) + boxHeight;
    }

    @Override
    public float getMarginRight() {
        // The box's right edge sits boxMarginRight past the chart's right edge. This margin
        // reports that overhang.
        return boxMarginRight;
    }

    @Override
    public float getMarginTop() {
        // The box top sits boxMarginTop above the chart's top edge.
        return boxMarginTop;
    }

    @Override
    public void paint(ChartView chartView, Canvas canvas,
                      ChartCoordinates chartCoordinates, long animationTime) {
        // With no selected time there is nothing to draw. When time is set, startTime must be set
        // too.
        if (time == null) return;

        // The minute offset from the start. For example, a start of 00:00 and a time of 13:45 give
        // 825.
        int minute = Minutes.minutesBetween(startTime, time).getMinutes();
        float xoffset = minute;

        // Calculate useful coordinates
        float chartX = chartCoordinates.chartXToPixel(xoffset + this.xoffset);
        float top = chartCoordinates.getPixelYTop() - boxMarginTop;
        float lineTop = chartCoordinates.getPixelYTop() - lineMarginTop;
        float lineBottom = chartCoordinates.getXAxisPixelY();
        // Right-aligned against the chart, independent of the line position, so the box never
        // follows the finger.
        float boxLeft = (chartCoordinates.getPixelXRight() + boxMarginRight) -
                boxWidth;
        float boxRight = boxLeft + boxWidth;
        float boxBottom = top + boxHeight;

        // Render vertical line
        canvas.drawLine(chartX, lineTop, chartX, lineBottom, linePaint);

        // Render box
        boxRect.set(boxLeft, top, boxRight, boxBottom);
        canvas.drawRoundRect(boxRect, cornerRadius, cornerRadius, boxPaint);
        // The date and time text uses a centered paint, so it is drawn at the box's middle.
        float middleX = boxRect.left + boxWidth / 2f;

        // Render time
        canvas.drawText(dateTimeText, middleX, top + timeBase, timePaint);

        // Render heart rate value
        String heartRateValue = Integer.toString(heartRate);
        // The value is measured each time because digit count and glyph widths vary. The whole row
        // is then centered.
        float heartRateValueWidth = valuePaint.measureText(heartRateValue);

        float totalWidth = heartRateWidth + heartRateValueMargin +
                heartRateValueWidth + valueUnitMargin + bpmWidth;
        // These paints are left-aligned, so x advances past each piece. For a total width of 120
        // and a middle of 300, the row starts at 240.
        float x = middleX - totalWidth / 2f;
        canvas.drawText(heartRateText, x, top + valueBase, heartRatePaint);
        x += heartRateWidth + heartRateValueMargin;
        canvas.drawText(heartRateValue, x, top + valueBase, valuePaint);
        x += heartRateValueWidth + valueUnitMargin;
        canvas.drawText(bpmText, x, top + valueBase, bpmPaint);
    }
}
