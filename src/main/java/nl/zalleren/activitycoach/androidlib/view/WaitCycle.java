/*
 * Draws an animated wait cycle by handing its padded content area to a WaitCyclePainter. Both
 * onDraw and onVisibilityChanged call updateDrawProperties, which takes a DrawInputs snapshot of
 * size, padding, visibility, color and cycle size. It builds a new painter only when that snapshot
 * differs from the previous one, and stops the old painter's animation first. The pause, resume
 * and stop callbacks forward to whichever painter is current, and the stop flag keeps any later
 * painter from starting.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;

import nl.zalleren.activitycoach.androidlib.R;

public class WaitCycle extends View implements AnimatableView {
	/**
	 * The preferred view size, in DP.
	 */
	private static final float PREF_VIEW_SIZE = 24.0f;

	/**
	 * The preferred cycle size, in DP.
	 */
	private static final float PREF_CYCLE_SIZE = 20.0f;

    // A set of inputs that is used to determine the drawing properties. If this set is equal
    // to the set in an onDraw, the current painter can be kept.
    private DrawInputs prevInputs = null;

    // The current cycle painter.
    private WaitCyclePainter cyclePainter = null;

    // Is the animation stopped?
    private boolean animStopped = false;

	/**
	 * Cycle color, taken from R.color.mid_grey in init and copied into each DrawInputs snapshot,
	 * so a new value takes effect at the next updateDrawProperties call.
	 */
	private int color;

	/**
	 * If not null, specifies the preferred cycle size in pixels. Otherwise, the default cycle size
	 * is used.
	 */
	private Float cycleSize = null;

    public WaitCycle(Context context) {
        super(context);
		init();
    }

    public WaitCycle(Context context, AttributeSet attrs) {
        super(context, attrs);
		init();
    }

    public WaitCycle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		init();
    }

	private void init() {
		// Runs from every constructor, so the color is set before the first draw.
		color = getResources().getColor(R.color.mid_grey);
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Float getCycleSize() {
		return cycleSize;
	}

	public void setCycleSize(Float cycleSize) {
		this.cycleSize = cycleSize;
	}

	@Override
	public void pauseAnimationOnActivityPause() {
		if (cyclePainter != null) cyclePainter.pauseAnimation();
	}

	@Override
	public void resumeAnimationOnActivityResume() {
		if (cyclePainter != null) cyclePainter.resumeAnimation();
	}

	@Override
	public void stopAnimationOnActivityDestroy() {
		// The flag is set before stopping and never cleared here, so painters built by later
		// updates are not started.
		animStopped = true;
		if (cyclePainter != null) cyclePainter.stopAnimation();
	}

	@Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Update painter to start (or stop) animation
        updateDrawProperties();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching is treated like activity destruction, so the painter's animation ends with the
        // view.
        stopAnimationOnActivityDestroy();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The painter is never null after this call, because the first call finds prevInputs null
        // and always builds one.
        updateDrawProperties();
        cyclePainter.draw(canvas);
    }

	/**
	 * Updates the painter if the draw properties have changed since the last call to
	 * {@link #updateDrawProperties()}.
	 */
    private void updateDrawProperties() {
        DrawInputs inputs = getDrawInputs();;
        // Equal snapshots mean the current painter and its animation state are kept as they are.
        if (prevInputs != null && prevInputs.equals(inputs)) {
            // No need to update the painter
            return;
        }
        prevInputs = inputs;

        // The replaced painter's animation is stopped so it does not keep running alongside the
        // new one.
        if (cyclePainter != null) cyclePainter.stopAnimation();

        RectF contentRect = new RectF(inputs.paddingLeft, inputs.paddingTop,
                inputs.width - inputs.paddingRight,
                inputs.height - inputs.paddingBottom);
        float cycleDiameter;
		// The diameter starts as the shorter side of the content rect; for example, a 48x48 view
		// with 4 px padding on every side gives 40.
		if (contentRect.width() > contentRect.height()) {
			cycleDiameter = contentRect.height();
		} else {
			cycleDiameter = contentRect.width();
		}
		// An explicit cycle size is used in pixels as is; otherwise the 40 from the example
		// becomes 40 * 20 / 24 ≈ 33.3.
		if (inputs.cycleSize != null) {
			cycleDiameter = inputs.cycleSize;
		} else {
			cycleDiameter = cycleDiameter * PREF_CYCLE_SIZE / PREF_VIEW_SIZE;
		}
        cyclePainter = new WaitCyclePainter(getContext(), contentRect, cycleDiameter);
		cyclePainter.setColor(inputs.color);

        // The animation starts only while the view is VISIBLE and no stop has been requested.
        if (!animStopped && inputs.visibility ==  View.VISIBLE) cyclePainter.startAnimation(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;

        int width;
        // The preferred size is 24 dp rounded up to whole pixels; for example, density 1.5 gives
        // 36. AT_MOST takes the smaller of that and the spec, so a limit of 30 yields 30. EXACTLY
        // uses the spec size and UNSPECIFIED uses the preferred size.
        int w = (int) Math.ceil(density * PREF_VIEW_SIZE);
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            width = specSize;
        } else if (mode == MeasureSpec.AT_MOST) {
            if (w >= specSize) {
                width = specSize;
            } else {
                width = w;
            }
        } else {
            width = w;
        }

        int height;
        // Height follows the same rules as width, using the same 24 dp preference.
        int h = (int) Math.ceil(density * PREF_VIEW_SIZE);
        mode = MeasureSpec.getMode(heightMeasureSpec);
        specSize = MeasureSpec.getSize(heightMeasureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            height = specSize;
        } else if (mode == MeasureSpec.AT_MOST) {
            if (h >= specSize) {
                height = specSize;
            } else {
                height = h;
            }
        } else {
            height = h;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Returns a new set of draw inputs for the WaitCycle.
     *
     * @return a new set of draw inputs for the WaitCycle
     */
    private DrawInputs getDrawInputs() {
        DrawInputs inputs = new DrawInputs();
        inputs.width = getWidth();
        inputs.height = getHeight();
        inputs.paddingLeft = getPaddingLeft();
        inputs.paddingTop = getPaddingTop();
        inputs.paddingRight = getPaddingRight();
        inputs.paddingBottom = getPaddingBottom();
        // Visibility is part of the snapshot so that a visibility change makes the inputs differ.
        // onVisibilityChanged then rebuilds the painter and starts or withholds its animation.
        inputs.visibility = getVisibility();
		inputs.color = color;
		inputs.cycleSize = cycleSize;
        return inputs;
    }

    /**
     * A set of draw inputs for the {@link WaitCycle}, used to determine whether the painter
     * should be updated.
     */
    private class DrawInputs {
        public int width;
        public int height;
        public int paddingLeft;
        public int paddingTop;
        public int paddingRight;
        public int paddingBottom;
        public int visibility;
		public int color;
		public Float cycleSize;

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
            if (color != that.color) return false;
			// A null and a non-null cycle size count as different; when both are non-null they are
			// compared by value.
			if ((cycleSize == null) != (that.cycleSize == null)) return false;
			if (cycleSize != null && !cycleSize.equals(that.cycleSize)) return false;
			if (visibility != that.visibility) return false;

            return true;
        }

        @Override
        public int hashCode() {
			// The hash combines the same fields that equals compares, each step multiplying by 31,
			// so equal inputs hash equally.
			int result = width;
			result = 31 * result + height;
			result = 31 * result + paddingLeft;
			result = 31 * result + paddingTop;
			result = 31 * result + paddingRight;
			result = 31 * result + paddingBottom;
			result = 31 * result + visibility;
			result = 31 * result + color;
			result = 31 * result + (cycleSize != null ? cycleSize.hashCode() : 0);
			return result;
        }
    }
}
