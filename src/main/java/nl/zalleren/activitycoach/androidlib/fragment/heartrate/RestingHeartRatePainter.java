/*
 * Draws a horizontal reference line at one resting heart rate value, with the number written above
 * the line's right end. The constructor prepares the paints, label text and text width once, and
 * paint reuses them on every frame. getMarginRight reserves room to the right of the plot area, so
 * the line and label can extend past the last data column. A value of 0 draws nothing.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartCoordinates;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartLayerPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

public class RestingHeartRatePainter extends ChartLayerPainter {
    private static final float LINE_WIDTH = 1.5f;
    private static final float VERT_MARGIN = 4.5f;
    private static final int TEXT_SIZE = 14;
    private static final int MARGIN_RIGHT = 22;

    private int number;
    private Paint linePaint;
    private Paint textPaint;
    private float vertMargin;
    private String text;
    private float textWidth;
    private float marginRight;

    /**
     * All sizes are in scaled units converted to pixels here. Line and text share the
     * resting_heart_rate color, matching the week chart's line.
     */
    public RestingHeartRatePainter(Context context, int restingHeartRate) {
        this.number = restingHeartRate;
        ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
        Resources res = context.getResources();
        vertMargin = scaleUtils.sizeScaledToPx(VERT_MARGIN);
        int color = res.getColor(R.color.resting_heart_rate);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(color);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(scaleUtils.sizeScaledToPx(LINE_WIDTH));
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(color);
        textPaint.setTypeface(ResourcesCompat.getFont(context, R.font.oswald_semibold));
        textPaint.setTextSize(scaleUtils.sizeScaledToPx(TEXT_SIZE));
        textPaint.setStyle(Paint.Style.FILL);
        text = Integer.toString(number);
        textWidth = textPaint.measureText(text);
        marginRight = scaleUtils.sizeScaledToPx(MARGIN_RIGHT);
    }

    @Override
    public float getMarginRight() {
        return marginRight;
    }

    @Override
    public void paint(ChartView view, Canvas canvas,
                      ChartCoordinates coords, long animTime) {
        // 0 means "no resting heart rate", the same convention the week chart uses for empty days.
        if (number == 0) {
            return;
        }
        float left = coords.getPixelXLeft();
        // The line runs from the plot's left edge into the reserved right margin, so it ends where
        // the margin space ends.
        float right = coords.getPixelXRight() + marginRight;
        float y = coords.chartYToPixel(number);
        canvas.drawLine(left, y, right, y, linePaint);
        // Right-aligns the label to the line's end by subtracting the measured width. The baseline
        // sits vertMargin above the line, so the text rests just over it.
        float x = coords.getPixelXRight() + marginRight - textWidth;
        canvas.drawText(text, x, y - vertMargin, textPaint);
    }
}
