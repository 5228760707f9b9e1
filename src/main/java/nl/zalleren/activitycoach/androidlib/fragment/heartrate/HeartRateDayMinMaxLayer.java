package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

/**
 * Displays minimum and maximum heart rate indicators in a heart rate chart.
 */
@SuppressWarnings("WeakerAccess")
public class HeartRateDayMinMaxLayer extends ChartLayerPainter {
    /**
     * Sizes are in scaled units and converted to pixels in the constructor.
     */
    private static final int BUBBLE_WIDTH = 44;
    private static final int BUBBLE_HEIGHT = 23;
    private static final int FONT_SIZE = 10;
    private static final int TEXT_BOTTOM_MARGIN = 8;

    private int bubbleWidth, bubbleHeight;
    private PointF minPoint = null, maxPoint = null;

    private Drawable valueBubble;
    private Paint textPaint;
    private float textBottomMargin;

    /**
     * Constructs a new instance.
     *
     * @param context the context
     */
    public HeartRateDayMinMaxLayer(Context context) {
        // Calculate size in pixels
        ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);
        // Rounded because Drawable bounds are integers.
        bubbleWidth = Math.round(scaledViewUtils.sizeScaledToPx(BUBBLE_WIDTH));
        bubbleHeight =
                Math.round(scaledViewUtils.sizeScaledToPx(BUBBLE_HEIGHT));
        textBottomMargin =
                scaledViewUtils.sizeScaledToPx(TEXT_BOTTOM_MARGIN);

        // Load bubble drawable
        valueBubble = ContextCompat.getDrawable(context,
                R.drawable.heartrate_value_bubble);

        // Create text paint
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(
                ResourcesCompat.getFont(context, R.font.oswald_medium));
        textPaint.setTextSize(scaledViewUtils.sizeScaledToPx(FONT_SIZE));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Returns the minimum heart rate value to display (in bpm).
     *
     * @return the point (or null if not set)
     */
    public PointF getMinPoint() {
        return minPoint;
    }

    /**
     * Sets the minimum heart rate value to display. X is the position on the
     * chart's x-axis and Y is the heart rate value (in bpm).
     *
     * @param minPoint the point
     */
    public void setMinPoint(PointF minPoint) {
        this.minPoint = minPoint;
    }

    /**
     * Returns the maximum heart rate value to display (in bpm).
     *
     * @return the point (or null if not set)
     */
    public PointF getMaxPoint() {
        return maxPoint;
    }

    /**
     * Sets the maximum heart rate value to display. X is the position on the
     * chart's x-axis and Y is the heart rate value (in bpm).
     *
     * @param maxPoint the point
     */
    public void setMaxPoint(PointF maxPoint) {
        this.maxPoint = maxPoint;
    }

    @Override
    public float getMarginTop() {
        // Leaves room for a bubble drawn above a point at the very top of the chart.
        return bubbleHeight;
    }

    @Override
    public void paint(ChartView chartView, Canvas canvas,
                      ChartCoordinates chartCoordinates, long animationTime) {
        // Minimum and maximum are drawn independently, and either may be missing.
        if (minPoint != null)
            drawBubble(chartView, canvas, chartCoordinates, minPoint, "min");
        if (maxPoint != null)
            drawBubble(chartView, canvas, chartCoordinates, maxPoint, "max");
    }

    private void drawBubble(ChartView chartView, Canvas canvas,
                            ChartCoordinates chartCoordinates, PointF point,
                            String nameKey) {
        // The label is looked up through the view's context on each paint.
        Context context = chartView.getContext();
        // The bubble's left edge sits at the point, so it extends to the right. Its bottom edge
        // sits at the point's y.
        int left = Math.round(chartCoordinates.chartXToPixel(point.x));
        int pointY = Math.round(chartCoordinates.chartYToPixel(point.y));
        int top = pointY - bubbleHeight;
        int right = left + bubbleWidth;
        int bottom = pointY;

        valueBubble.setBounds(left, top, right, bottom);
        valueBubble.draw(canvas);

        float centerX = left + bubbleWidth / 2f;
        // Shows the translated name and the rounded value. For example, 52.6 becomes "min: 53",
        // with the baseline textBottomMargin above the point.
        canvas.drawText(I18n.ts(context, nameKey) + ": " + Math.round(point.y),
                centerX, pointY - textBottomMargin, textPaint);
    }
}
