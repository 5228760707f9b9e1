/*
 * Draws a loading drawable that turns once per second while the view is attached and visible. The
 * animator field is the shared state. It is created on attach or when the view becomes visible,
 * and cancelled and set to null on hide or detach. Each animation frame only invalidates the view,
 * and onDraw reads the animator's current fraction to rotate the canvas about the view centre. A
 * null animator means stopped, and the drawable is then drawn unrotated.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import nl.zalleren.activitycoach.androidlib.R;

public class ScaledWaitCycle extends View {
    /**
     * Size in scaled units (normalized screen dp), converted to pixels in init and used for the
     * drawable's square when the parent leaves the size open.
     */
    private static final int DEFAULT_SIZE = 24;
    /**
     * Milliseconds for one full 360-degree turn.
     */
    private static final int ANIM_DURATION = 1000;

    private Drawable drawable;
    private ValueAnimator animator;
    private int defaultSize;

    public ScaledWaitCycle(Context context) {
        super(context);
        init(context);
    }

    public ScaledWaitCycle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScaledWaitCycle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        ScaledViewUtils utils = new ScaledViewUtils(context);
        drawable = ContextCompat.getDrawable(context, R.drawable.icon_loading);
        // Computed once per instance from the screen at construction. For example, with a limiting
        // width of 360 dp at density 2, 24 scaled units give 48 px.
        defaultSize =
                Math.round(utils.sizeScaledToPx(DEFAULT_SIZE));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == View.VISIBLE) startAnimation();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Visibility changes before attach are ignored; onAttachedToWindow starts the animation
        // then instead.
        if (!isAttachedToWindow()) return;
        if (visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void startAnimation() {
        // Guard keeps a single animator when attach and a visibility change both report VISIBLE.
        if (animator != null) return;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setInterpolator(new LinearInterpolator());
        animator.setDuration(ANIM_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        // Frames store no angle; onDraw reads it back from the animator.
        animator.addUpdateListener(animation -> invalidate());
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            // Null makes onDraw draw unrotated and lets startAnimation build a fresh animator.
            this.animator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = getPaddingLeft() + defaultSize + getPaddingRight();
        // EXACTLY always takes the parent size, AT_MOST caps the wanted size, and UNSPECIFIED
        // keeps padding plus defaultSize.
        if (widthMode == MeasureSpec.EXACTLY || (widthMode ==
                MeasureSpec.AT_MOST && width >= widthSize)) {
            width = widthSize;
        }

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = getPaddingTop() + defaultSize + getPaddingBottom();
        if (heightMode == MeasureSpec.EXACTLY || (heightMode ==
                MeasureSpec.AT_MOST && height >= heightSize)) {
            height = heightSize;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float rotation = 0f;
        if (animator != null) {
            float anim = (float)animator.getAnimatedValue();
            // 0 <= anim <= 1
            rotation = anim * 360;
        }
        // A zero angle skips save and rotate, so the restore at the end must test the same
        // condition.
        if (rotation != 0) {
            float centerX = getWidth() / 2f;
            float centerY = getHeight() / 2f;
            canvas.save();
            canvas.rotate(rotation, centerX, centerY);
        }

        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Keeps the drawable square and centred in the padded area. For example, a 100x60 area
        // gives a 60-pixel square offset 20 pixels from the left padding.
        int imageSize = Math.min(viewWidth, viewHeight);
        int left = getPaddingLeft() + ((viewWidth - imageSize) / 2);
        int top = getPaddingTop() + ((viewHeight - imageSize) / 2);

        drawable.setBounds(left, top, left + imageSize, top + imageSize);
        drawable.draw(canvas);

        if (rotation != 0)  canvas.restore();
    }
}
