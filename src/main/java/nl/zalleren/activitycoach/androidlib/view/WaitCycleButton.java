package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;

import eu.woolplatform.utils.ReflectionUtils;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A button with a {@link WaitCyclePainter} next to the text. The visibility and position of the
 * cycle can be specified with {@link #setCycleVisibility(int)} and {@link #setCycleGravity(int)}.
 */
public class WaitCycleButton extends AppCompatButton implements AnimatableView {
    /**
     * The cycle size, in DP.
     */
    private static final float PREF_CYCLE_SIZE = 20.0f;

    /**
     * The cycle is hidden by default. Setters take effect at the next draw, through the changed
     * draw inputs.
     */
    private int cycleVisibility = View.GONE;
    /**
     * START and END are resolved against the layout direction in getGravityX.
     */
    private int cycleGravity = Gravity.END | Gravity.CENTER_VERTICAL;

    // A set of inputs that is used to determine the drawing properties. If this set is equal
    // to the set in an onDraw, the cached draw properties can be used.
    private DrawInputs drawInputs = null;
    private DrawProperties drawProperties = null;

    // Is the animation stopped?
    private boolean animStopped = false;

    public WaitCycleButton(Context context) {
        super(context);
    }

    public WaitCycleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WaitCycleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void pauseAnimationOnActivityPause() {
        if (drawProperties != null && drawProperties.cyclePainter != null) {
            drawProperties.cyclePainter.pauseAnimation();
        }
    }

    @Override
    public void resumeAnimationOnActivityResume() {
        if (drawProperties != null && drawProperties.cyclePainter != null) {
            drawProperties.cyclePainter.resumeAnimation();
        }
    }

    @Override
    public void stopAnimationOnActivityDestroy() {
        animStopped = true;
        if (drawProperties != null && drawProperties.cyclePainter != null) {
            drawProperties.cyclePainter.stopAnimation();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Update painter to start (or stop) animation
        if (this.drawProperties != null) updateDrawProperties();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimationOnActivityDestroy();
        super.onDetachedFromWindow();
    }

    public int getCycleVisibility() {
        return cycleVisibility;
    }

    public void setCycleVisibility(int cycleVisibility) {
        this.cycleVisibility = cycleVisibility;
        invalidate();
    }

    public int getCycleGravity() {
        return cycleGravity;
    }

    public void setCycleGravity(int cycleGravity) {
        this.cycleGravity = cycleGravity;
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // After this call drawInputs and drawProperties are never null.
        updateDrawProperties();

        // Draw text
        canvas.drawText(drawInputs.text.toString(), drawProperties.textX, drawProperties.textY,
                drawProperties.textPaint);

        // Draw cycle
        if (drawProperties.cyclePainter != null) {
            drawProperties.cyclePainter.draw(canvas);
        }
    }

    /**
     * Updates the cached draw properties if the draw inputs have changed since the last call to
     * {@link #updateDrawProperties()}.
     */
    private void updateDrawProperties() {
        DrawInputs inputs = getDrawInputs();;
        if (drawInputs != null && this.drawInputs.equals(inputs)) {
            // No need to update cached properties
            return;
        }
        this.drawInputs = inputs;

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The previous painter is stopped before the properties are replaced, so only one
        // animation runs.
        if (drawProperties != null && drawProperties.cyclePainter != null) {
            drawProperties.cyclePainter.stopAnimation();
        }
        drawProperties = new DrawProperties();

        RectF contentRect = new RectF(inputs.paddingLeft, inputs.paddingTop,
                inputs.width - inputs.paddingRight,
                inputs.height - inputs.paddingBottom);

        // Calculate text and cycle content rect (the cycle should keep some margin to the button
        // border)
        float margin = getResources().getDimension(R.dimen.minor_margin);
        // The vertical margin uses the same minor_margin dimension as the horizontal one.
        float vMargin = getResources().getDimension(R.dimen.minor_margin);
        RectF innerRect = new RectF(contentRect.left + margin, contentRect.top + vMargin,
                contentRect.right - margin, contentRect.bottom - vMargin);
        RectF textContentRect = innerRect;
        RectF cycleContentRect = null;
        int cycleX = Gravity.NO_GRAVITY;
        if (inputs.cycleVisibility != View.GONE) {
            // Calculate cycle content rect
            float cycleSize = PREF_CYCLE_SIZE * metrics.density;
            // cycleX is kept for the overlap checks below. When the cycle is GONE it stays
            // NO_GRAVITY, so those checks never match.
            final int cycleXGravity = cycleX = getGravityX(inputs.cycleGravity);
            // The cycle is placed in innerRect, since textContentRect has not been narrowed yet.
            cycleContentRect = positionComponent(cycleSize, cycleSize, textContentRect, inputs.cycleGravity);

            // Create cycle painter
            drawProperties.cyclePainter = new WaitCyclePainter(getContext(), cycleContentRect,
                    cycleSize);
            // The cycle takes the current text color.
            drawProperties.cyclePainter.setColor(inputs.textColor);

            // If the cycle is at the left or right, keep the text rect free of it
            if (cycleXGravity == Gravity.LEFT) {
                // Reserves the cycle width plus one margin. For example, inner left 10, cycle 30
                // and margin 8 make the text area start at 48.
                textContentRect = new RectF(textContentRect.left + cycleSize + margin,
                        textContentRect.top, textContentRect.right, textContentRect.bottom);
            } else if (cycleXGravity == Gravity.RIGHT) {
                textContentRect = new RectF(textContentRect.left, textContentRect.top,
                        textContentRect.right - cycleSize - margin, textContentRect.bottom);
            }
        }

        // Create text paint
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(inputs.textColor);
        textPaint.setTextSize(inputs.textSize);
        textPaint.setTypeface(inputs.typeface);
        textPaint.setStyle(Paint.Style.FILL);
        drawProperties.textPaint = textPaint;

        // Position text
        float textWidth = textPaint.measureText(drawInputs.text.toString());
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // The text box spans the full font extent, from top to bottom.
        float textHeight = fontMetrics.bottom - fontMetrics.top;
        RectF textRect;
        final int textXGravity = getGravityX(inputs.gravity);
        if (textXGravity != Gravity.CENTER) {
            // Text gravity is left or right, position text beside the cycle
            textRect = positionComponent(textWidth, textHeight, textContentRect, inputs.gravity);
        } else {
            // Center text inside the button, unless it overlaps the cycle
            textRect = positionComponent(textWidth, textHeight, innerRect, inputs.gravity);
            // Centered text uses the whole inner area and moves beside the cycle only if it would
            // overlap it.
            if (cycleContentRect != null && cycleX == Gravity.LEFT
                    && textRect.left < cycleContentRect.right) {
                // Text overlaps cycle at the left, center it beside the cycle
                textRect = positionComponent(textWidth, textHeight, textContentRect, inputs.gravity);
            } else if (cycleContentRect != null && cycleX == Gravity.RIGHT
                    && textRect.right > cycleContentRect.left) {
                // Text overlaps cycle at the right, center it beside the cycle
                textRect = positionComponent(textWidth, textHeight, textContentRect, inputs.gravity);
            }
        }
        drawProperties.textX = textRect.left;
        // fontMetrics.top is negative, so subtracting it gives the baseline. For example, a box
        // top of 5 with a metrics top of -20 gives a baseline of 25.
        drawProperties.textY = textRect.top - fontMetrics.top;

        // After a stop, properties are still rebuilt so the text is laid out, but no animation
        // starts.
        if (animStopped) return;
        if (inputs.visibility == View.VISIBLE && inputs.cycleVisibility == View.VISIBLE) {
            // cyclePainter is set here, because cycleVisibility VISIBLE is not GONE.
            drawProperties.cyclePainter.startAnimation(this);
        }
    }

    /**
     * Returns the absolute gravity to use for determining the gravity along the X axis. The
     * returned gravity is either {@link Gravity#LEFT}, {@link Gravity#CENTER} or
     * {@link Gravity#RIGHT}.
     *
     * @param gravity the gravity
     * @return the absolute gravity along the X axis
     */
    private int getGravityX(int gravity) {
        final int layoutDirection = ViewCompat.getLayoutDirection(WaitCycleButton.this);
        final boolean isLtr = (layoutDirection != ViewCompat.LAYOUT_DIRECTION_RTL);
        // If the relative mask field is missing, START and END reduce to their LEFT and RIGHT
        // bits. They are then not mirrored for right-to-left layouts.
        int absoluteGravity = Gravity.HORIZONTAL_GRAVITY_MASK;
        try {
            absoluteGravity = ReflectionUtils.getStaticField(Gravity.class, Integer.class,
                    "RELATIVE_HORIZONTAL_GRAVITY_MASK");
        } catch (NoSuchFieldException e) {
            // Fall back to the absolute horizontal gravity mask
        }
        final int x = gravity & absoluteGravity;
        if (x == Gravity.START) {
            return isLtr ? Gravity.LEFT : Gravity.RIGHT;
        } else if (x == Gravity.LEFT) {
            return Gravity.LEFT;
        } else if (x == Gravity.END) {
            return isLtr ? Gravity.RIGHT : Gravity.LEFT;
        } else if (x == Gravity.RIGHT) {
            return Gravity.RIGHT;
        } else {
            // CENTER_HORIZONTAL, or no horizontal bits at all, centers the component.
            return Gravity.CENTER;
        }
    }

    /**
     * Returns the absolute gravity to use for determining the gravity along the Y axis. The
     * returned gravity is either {@link Gravity#TOP}, {@link Gravity#CENTER} or
     * {@link Gravity#BOTTOM}.
     *
     * @param gravity the gravity
     * @return the absolute gravity along the Y axis
     */
    private int getGravityY(int gravity) {
        final int absoluteGravity = Gravity.VERTICAL_GRAVITY_MASK;
        final int y = gravity & absoluteGravity;
        if (y == Gravity.TOP) {
            return Gravity.TOP;
        } else if (y == Gravity.BOTTOM) {
            return Gravity.BOTTOM;
        } else {
            // CENTER_VERTICAL, or no vertical bits at all, centers the component.
            return Gravity.CENTER;
        }
    }

    /**
     * Positions a rect of size `componentWidth` and `componentHeight` in the specified rect, as
     * per the specified gravity.
     *
     * @param componentWidth the component width
     * @param componentHeight the component height
     * @param rect the rect to place the component in
     * @param gravity the desired gravity
     * @return the position of the component in the rect
     */
    private RectF positionComponent(float componentWidth, float componentHeight, RectF rect,
                                    int gravity) {
        float x, y;
        int cycleXGravity = getGravityX(gravity);
        int cycleYGravity = getGravityY(gravity);
        if (cycleXGravity == Gravity.LEFT) {
            x = rect.left;
        } else if (cycleXGravity == Gravity.RIGHT)  {
            x = rect.right - componentWidth;
        } else {
            // Centered means equal space on both sides. For example, rect left 0, width 100 and
            // component 30 give x 35.
            x = rect.left + rect.width() / 2f - componentWidth / 2f;
        }

        if (cycleYGravity == Gravity.TOP) {
            y = rect.top;
        } else if (cycleYGravity == Gravity.BOTTOM) {
            y = rect.bottom - componentHeight;
        } else {
            y = rect.top + rect.height() / 2f - componentHeight / 2f;
        }

        return new RectF(x, y, x + componentWidth, y + componentHeight);
    }

    /**
     * Returns a new set of draw inputs for the WaitCycleButton.
     *
     * @return a new set of draw inputs for the WaitCycleButton
     */
    private DrawInputs getDrawInputs() {
        DrawInputs inputs = new DrawInputs();
        inputs.width = getWidth();
        inputs.height = getHeight();
        inputs.paddingLeft = getPaddingLeft();
        inputs.paddingTop = getPaddingTop();
        inputs.paddingRight = getPaddingRight();
        inputs.paddingBottom = getPaddingBottom();
        // Measured and drawn text goes through the button's transformation method, so it matches
        // what the button would show.
        TransformationMethod method = getTransformationMethod();
        if (method == null) {
            inputs.text = getText();
        } else {
            inputs.text = method.getTransformation(getText(), this);
        }
        inputs.textColor = getCurrentTextColor();
        inputs.textSize = getTextSize();
        inputs.typeface = getTypeface();
        inputs.gravity = getGravity();
        inputs.visibility = getVisibility();
        inputs.cycleVisibility = cycleVisibility;
        inputs.cycleGravity = cycleGravity;
        return inputs;
    }

    /**
     * A set of draw inputs for the {@link WaitCycleButton}, used to determine the cached draw
     * properties.
     */
    private class DrawInputs {
        public int width;
        public int height;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public CharSequence text;
        public int textColor;
        public float textSize;
        private Typeface typeface;
        public int gravity;
        public int visibility;
        public int cycleVisibility;
        public int cycleGravity;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DrawInputs that = (DrawInputs) o;

            if (width != that.width) return false;
            if (height != that.height) return false;
            if (paddingLeft != that.paddingLeft) return false;
            if (paddingTop != that.paddingTop) return false;
            if (paddingRight != that.paddingRight) return false;
            if (paddingBottom != that.paddingBottom) return false;
            if (textColor != that.textColor) return false;
            if (textSize != that.textSize) return false;
            if ((typeface == null) != (that.typeface == null)) return false;
            if (typeface != null && !typeface.equals(that.typeface)) return false;
            if (gravity != that.gravity) return false;
            if (visibility != that.visibility) return false;
            if (cycleVisibility != that.cycleVisibility) return false;
            if (cycleGravity != that.cycleGravity) return false;
            // Text is compared by string content, so changes to spans alone do not trigger a
            // rebuild.
            if (!text.toString().equals(that.text.toString())) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return this.text.hashCode();
        }
    }

    private class DrawProperties {
        public float textX;
        public float textY;
        public Paint textPaint;
        public WaitCyclePainter cyclePainter;

        public DrawProperties() {
            cyclePainter = null;
        }
    }
}
