/*
 * Draws a goal as a ring arc or a filled disc inside the largest square centered in the view, with
 * an optional icon recolored on top. Callers set goalProgress, and optionally the color, stroke
 * width and icon; each setter asks for a redraw, and onDraw reads these fields directly.
 * startAnimation runs an animator from 0 to 1 whose current value scales goalProgress on each
 * frame, so the arc grows from empty up to the set progress. Stopping, hiding the window or
 * detaching drops the animator, and the view then shows the plain progress.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * A circle showing a goal with an optional icon. The active part of the goal
 * is drawn with an arc. When it reaches 1, the whole circle is filled.
 */
public class GoalCircleView extends View {
    /**
     * Preferred width and height in scaled units, converted to pixels in onMeasure.
     */
    private static final int PREF_SIZE = 101;
    /**
     * Default stroke width in scaled units; the strokeDimension attribute can override it.
     */
    private static final int STROKE_WIDTH = 5;
    /**
     * Lower bound on the animation duration in milliseconds, so small progress values still
     * animate visibly.
     */
    private static final float MIN_ANIM_DURATION = 200f;
    /**
     * Milliseconds of animation per degree of arc; a full circle takes 360 * 1.5 = 540 ms.
     */
    private static final float ANIM_SPEED = 1.5f;

    private final Rect contentRect = new Rect();
    private final RectF circleRect = new RectF();
    private ScaledViewUtils scaleUtils;
    private Paint strokePaint;
    private float strokeWidth;
    private Paint fillPaint;
    private Drawable drawable = null;
    private int color = Color.BLACK;
    /**
     * Non-null from startAnimation until the next stop, hide or detach; onDraw uses it to scale
     * the progress.
     */
    private ValueAnimator animator = null;
    /**
     * Fraction of the goal reached. 1 or more fills the circle, and 0 or less draws no arc. It is
     * not clamped when set.
     */
    private float goalProgress = 0f;

    public GoalCircleView(Context context) {
        super(context);
        init(context, null);
    }

    public GoalCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GoalCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        scaleUtils = new ScaledViewUtils(context);
        strokeWidth = scaleUtils.sizeScaledToPx(STROKE_WIDTH);

        // Both paints must exist before the attributes below are read, because setColor and
        // setStrokeWidth update them.
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(color);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);

        // Read from attributes
        if (attrs == null) return;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.GoalCircleView, 0, 0);
        for (int i=0; i < a.getIndexCount(); i++) {
            int attr = a.getIndex(i);
            // The current color is the default, so a missing value keeps black.
            if (attr == R.styleable.GoalCircleView_android_color) {
                setColor(a.getColor(attr, color));
            } else if (attr == R.styleable.GoalCircleView_strokeDimension) {
                // The default is converted to resource pixels and the result back to screen
                // pixels, so an attribute value is scaled the same way as the built-in default.
                float defWidth = scaleUtils.sizeScreenPxToResPx(
                        strokeWidth);
                setStrokeWidth(scaleUtils.sizeResPxToScreenPx(a
                        .getDimension(attr, defWidth)));
            } else if (attr == R.styleable.GoalCircleView_android_drawable) {
                setDrawable(a.getDrawable(attr));
            }
        }
        a.recycle();
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        strokePaint.setColor(color);
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getGoalProgress() {
        return goalProgress;
    }

    public void setGoalProgress(float goalProgress) {
        this.goalProgress = goalProgress;
        invalidate();
    }

    public void startAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }

        // Progress is clamped to 0..1 only to size the duration; onDraw still multiplies the
        // unclamped value.
        float p = Math.max(0f, Math.min(1f, goalProgress));
        if (p == 0f) {
            return;
        }
        // Example: p = 0.5 gives 0.5 * 360 * 1.5 = 270 ms; p = 0.1 gives 54 ms, which is raised to
        // the 200 ms minimum.
        float duration = Math.max(MIN_ANIM_DURATION, p * 360f * ANIM_SPEED);

        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(Math.round(duration));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        // Each frame only redraws; onDraw reads the animated value itself.
        animator.addUpdateListener(this::onAnimate);
        animator.start();
        invalidate();
    }

    private void onAnimate(ValueAnimator animator) {
        invalidate();
    }

    public void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Cancel and reset the animator when the window becomes invisible.
        if (animator != null && visibility != View.VISIBLE) {
            animator.cancel();
            animator = null;
            // Redraw so the full progress appears at once instead of a partly grown arc.
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        // On each axis the preferred size is used when the parent leaves the size open or allows
        // more. Under EXACTLY, or AT_MOST below the preference, the parent's size is taken.
        // Example: AT_MOST 80 px with a 120 px preference gives 80.
        int pref = Math.round(scaleUtils.sizeScaledToPx(PREF_SIZE));
        int widthMode = MeasureSpec.getMode(widthSpec);
        int widthSize = MeasureSpec.getSize(widthSpec);
        int width;
        if (widthMode == MeasureSpec.UNSPECIFIED
                || (widthMode == MeasureSpec.AT_MOST && pref < widthSize)) {
            width = pref;
        } else {
            width = widthSize;
        }

        int heightMode = MeasureSpec.getMode(heightSpec);
        int heightSize = MeasureSpec.getSize(heightSpec);
        int height;
        if (heightMode == MeasureSpec.UNSPECIFIED
                || (heightMode == MeasureSpec.AT_MOST && pref < heightSize)) {
            height = pref;
        } else {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Fits the largest centered square; e.g. a 300x200 view gives left 50 and the square from
        // 50,0 to 250,200.
        if (getWidth() < getHeight()) {
            int top = (getHeight() - getWidth()) / 2;
            contentRect.set(0, top, getWidth(), getWidth() + top);
        } else {
            int left = (getWidth() - getHeight()) / 2;
            contentRect.set(left, 0, getHeight() + left, getHeight());
        }

        float progress = goalProgress;
        // While animating, the animated value (0..1) scales the progress, so the arc sweeps from 0
        // up to goalProgress.
        if (animator != null) {
            progress *= (float)animator.getAnimatedValue();
        }

        if (progress > 0f && progress < 1f) {
            circleRect.set(contentRect);
            // Insetting by half the stroke keeps the thick stroke inside the square instead of
            // clipping it at the edges.
            circleRect.inset(strokeWidth / 2f, strokeWidth / 2f);
            // Starts at -90 degrees (the top) and sweeps clockwise; progress 0.25 gives a 90
            // degree quarter arc.
            canvas.drawArc(circleRect, -90f, progress * 360f, false,
                    strokePaint);
        } else if (progress >= 1f) {
            // A full goal is a solid disc over the whole square, with no stroke inset.
            canvas.drawCircle((contentRect.left + contentRect.right) / 2f,
                    (contentRect.top + contentRect.bottom) / 2f,
                    contentRect.width() / 2f, fillPaint);
        }

        if (drawable != null) {
            drawable.setBounds(contentRect);
            // SRC_IN recolors the icon's opaque pixels: white on the filled disc so it stays
            // visible, the circle color otherwise.
            int color = progress >= 1f ? Color.WHITE : this.color;
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawable.draw(canvas);
        }
    }
}
