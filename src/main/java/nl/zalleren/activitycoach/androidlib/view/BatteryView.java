/*
 * Draws a horizontal battery symbol with the plus pole on the left and a fill bar that grows
 * leftwards from the right edge in proportion to a percentage. onMeasure asks for a 24dp square
 * unless the parent forces another size. onDraw rebuilds the geometry and paints when
 * drawPropsNeedsUpdate finds that the value, padding or view size differs from the DrawInputs
 * snapshot taken at the last rebuild. It then paints the fill first and the outline over it.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A view that draws a battery / accumulator symbol with a percentage.
 */
public class BatteryView extends View {
    /**
     * Preferred width and height in dp, scaled by display density in onMeasure.
     */
    private static final float PREF_SIZE = 24;
    /**
     * Percentages below this draw the fill in red_orange instead of mid_grey.
     */
    private static final int EMPTY_THRESHOLD = 15;
    /**
     * Proportions from here on are in one size unit, in which the icon, pole included, is
     * BATTERY_WIDTH by BATTERY_HEIGHT units.
     */
    private static final float STROKE_WIDTH = 0.109349996f;
    private static final float CORNER_RADIUS = 0.12495001f;
    private static final float BATTERY_WIDTH = 1.5f;
    private static final float BATTERY_HEIGHT = 0.85f;
    private static final float BATTERY_PLUS_POLE_WIDTH = 0.15f;
    private static final float BATTERY_PLUS_POLE_HEIGHT = 0.34f;
    /**
     * Minimum fill width in size units, kept even at 0 percent so an empty battery still shows a
     * sliver.
     */
    private static final float BATTERY_BOTTOM_FILL = 0.105000004f;

    private int batteryValue = 50;
    private DrawInputs drawInputs = null;
    private DrawProperties drawProps = null;

    public int getBatteryValue() {
        return batteryValue;
    }

    /**
     * The new value takes effect on the next onDraw, where it no longer matches the cached
     * drawInputs and forces a rebuild.
     */
    public void setBatteryValue(int batteryValue) {
        this.batteryValue = batteryValue;
    }

    public BatteryView(Context context) {
        super(context);
    }

    public BatteryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BatteryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // On each axis, an UNSPECIFIED parent or an AT_MOST limit above the preference gets the
        // preferred size; otherwise the parent's size is used. At density 2 the preference is
        // 48px, so AT_MOST 100 gives 48 and AT_MOST 30 gives 30.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getMode(widthMeasureSpec);
        int prefWidth = Math.round(PREF_SIZE * metrics.density);
        int width;
        if (measuredWidth == MeasureSpec.UNSPECIFIED ||
                (measuredWidth == MeasureSpec.AT_MOST && prefWidth < reqWidth)) {
            width = prefWidth;
        } else {
            width = reqWidth;
        }

        int reqHeight = MeasureSpec.getSize(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getMode(heightMeasureSpec);
        int prefHeight = Math.round(PREF_SIZE * metrics.density);
        int height;
        if (measuredHeight == MeasureSpec.UNSPECIFIED ||
                (measuredHeight == MeasureSpec.AT_MOST && prefHeight < reqHeight)) {
            height = prefHeight;
        } else {
            height = reqHeight;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawPropsNeedsUpdate()) updateDrawProps();
        // The fill goes first so the outline drawn after it covers the fill's slightly oversized
        // edges.
        canvas.drawRect(drawProps.batteryFill, drawProps.batteryFillPaint);
        canvas.drawPath(drawProps.batteryOutline, drawProps.batteryOutlinePaint);
    }

    private void updateDrawProps() {
        createDrawInputs();
        drawProps = new DrawProperties();
        drawProps.batteryOutline = new Path();
        Resources res = getResources();

        // Calculate the size of the battery icon
        float batteryIconWidth = drawInputs.contentRect.width(), batteryIconHeight = batteryIconWidth *
                BATTERY_HEIGHT / BATTERY_WIDTH;
        // Fits by width first: a 100x100 content area gives a 100 by 56.67 icon, while a 100x40
        // area overflows in height, so the height becomes 40 and the width 70.59.
        if (batteryIconHeight > drawInputs.contentRect.height()) {
            batteryIconHeight = drawInputs.contentRect.height();
            batteryIconWidth = batteryIconHeight * BATTERY_WIDTH / BATTERY_HEIGHT;
        }

        // Calculate the size of individual parts
        float sizeUnit = batteryIconHeight / BATTERY_HEIGHT;
        // With a 56.67px-high icon the unit is 66.67px, giving a 10px pole width, 22.67px pole
        // height, 7px minimum fill and 7.29px stroke.
        float batteryPlusPoleWidth = sizeUnit * BATTERY_PLUS_POLE_WIDTH;
        float batteryPlusPoleHeight = sizeUnit * BATTERY_PLUS_POLE_HEIGHT;
        float batteryBottomFill = sizeUnit * BATTERY_BOTTOM_FILL;
        float strokeWidth = sizeUnit * STROKE_WIDTH;

        // Calculate the position of the battery icon
        float batteryIconLeft = drawInputs.contentRect.left +
                (drawInputs.contentRect.width() - batteryIconWidth) / 2;
        float batteryIconTop = drawInputs.contentRect.top +
                (drawInputs.contentRect.height() - batteryIconHeight) / 2;

        // Add the plus pole of the icon to the path
        RectF plusPoleRect = new RectF(batteryIconLeft,
                (float)(batteryIconTop + (batteryIconHeight - batteryPlusPoleHeight) / 2),
                (float)(batteryIconLeft + batteryPlusPoleWidth),
                (float)(batteryIconTop + (batteryIconHeight - batteryPlusPoleHeight) / 2 +
                        batteryPlusPoleHeight));
        drawProps.batteryOutline.addRect(plusPoleRect, Path.Direction.CW);

        // Add the battery to the path
        RectF batteryRect = new RectF(batteryIconLeft + batteryPlusPoleWidth, batteryIconTop,
                batteryIconLeft + batteryIconWidth, batteryIconTop + batteryIconHeight);
        float cornerRadius = sizeUnit * CORNER_RADIUS;
        drawProps.batteryOutline.addRoundRect(batteryRect, cornerRadius, cornerRadius,
                Path.Direction.CW);

        // Cut out the inside of the battery
        RectF batteryFrontRect = new RectF(batteryRect);
        // The inner rectangle runs counter-clockwise against the clockwise body, so under the
        // path's default non-zero winding rule it becomes a hole, leaving a ring strokeWidth
        // thick.
        batteryFrontRect.inset(strokeWidth, strokeWidth);
        // Inner corners shrink by the stroke so the ring keeps an even thickness, floored at 0;
        // with the example unit, 8.33 minus 7.29 leaves 1.04.
        cornerRadius = Math.max(0, cornerRadius - strokeWidth);
        drawProps.batteryOutline.addRoundRect(batteryFrontRect, cornerRadius,
                cornerRadius, Path.Direction.CCW);

        // Create the paint for the battery outline
        int batteryOutlineColor = res.getColor(R.color.mid_grey);
        drawProps.batteryOutlinePaint = new Paint();
        drawProps.batteryOutlinePaint.setAntiAlias(true);
        drawProps.batteryOutlinePaint.setColor(batteryOutlineColor);
        drawProps.batteryOutlinePaint.setStyle(Paint.Style.FILL);

        // Calculate the fill of the battery icon
        float batteryFillWidth = batteryBottomFill +
                (batteryFrontRect.right - batteryBottomFill - batteryFrontRect.left) *
                drawInputs.batteryValue / 100.0f;
        float batteryFillLeft = batteryFrontRect.right - batteryFillWidth;
        // Only a fill that lands exactly on the inner left edge is pushed half a stroke further,
        // under the outline, like the other three sides.
        if (batteryFillLeft == batteryFrontRect.left) {
            batteryFillLeft -= strokeWidth / 2;
        }

        // Create properties for the fill of the battery icon
        drawProps.batteryFill = new RectF(batteryFillLeft,
                batteryFrontRect.top - strokeWidth / 2, batteryFrontRect.right + strokeWidth / 2,
                batteryFrontRect.bottom + strokeWidth / 2);
        drawProps.batteryFillPaint = new Paint();
        drawProps.batteryFillPaint.setAntiAlias(true);
        // Reads the live field rather than the snapshot; both hold the same value here because
        // createDrawInputs has just copied it.
        int fillColor = res.getColor(batteryValue >= EMPTY_THRESHOLD ? R.color.mid_grey :
                R.color.red_orange);
        drawProps.batteryFillPaint.setColor(fillColor);
        drawProps.batteryFillPaint.setStyle(Paint.Style.FILL);
    }

    private void createDrawInputs() {
        drawInputs = new DrawInputs();
        drawInputs.batteryValue = batteryValue;
        drawInputs.contentRect = new Rect(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
    }

    /**
     * Returns true when there is no snapshot yet, or when the stored value or content rectangle
     * differs from the current value, padding or size.
     */
    private boolean drawPropsNeedsUpdate() {
        if (drawInputs == null || drawProps == null) return true;
        if (drawInputs.batteryValue != batteryValue) return true;
        if (drawInputs.contentRect.left != getPaddingLeft()) return true;
        if (drawInputs.contentRect.top != getPaddingTop()) return true;
        if (drawInputs.contentRect.right != getWidth() - getPaddingRight()) return true;
        if (drawInputs.contentRect.bottom != getHeight() - getPaddingBottom()) return true;
        return false;
    }

    /**
     * Inputs used by the last rebuild.
     */
    private class DrawInputs {
        public Rect contentRect;
        public int batteryValue;
    }

    private class DrawProperties {
        public Paint batteryOutlinePaint;
        public Path batteryOutline;
        public RectF batteryFill;
        public Paint batteryFillPaint;
    }
}
