/*
 * Draws a rounded frame with a blurred shadow, a fill and an optional stroke behind one child, and
 * animates between a resting and a pressed look. init builds three Paints and reads styled
 * attributes through the setters, converting sizes with ScaledViewUtils, then scales the padding.
 * onMeasure and onLayout fit the first child to the area inside the padding. drawableStateChanged
 * starts a press or release ValueAnimator whose 0 to 1 value onDraw reads through getPressedValue,
 * to shrink the shadow and blend the fill between the normal and pressed colors. The animator
 * field holds at most one running animation; stopAnimation, window visibility changes and
 * detaching cancel it.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Frame that draws a rounded rectangle with a fill color, an optional stroke
 * and a shadow that is offset to the bottom right of the frame. It lays out
 * its first child inside the padding.
 *
 * If the frame is clickable, a press animates the fill color from the normal
 * state color to the pressed state color of the fill color list, and reduces
 * the shadow.
 *
 * Add the following attributes:
 *
 * cornerRadius - the radius of the frame corners
 * shadowRadius - the radius of the shadow
 * android:fillColor - the state color list for the fill color
 * android:strokeColor - the color of the stroke
 * scaledStrokeWidth - the width of the stroke
 */
public class ScaledElevatedFrame extends ViewGroup {
	private static final int SHADOW_COLOR = 0x55000000;
	private static final int DEFAULT_FILL_COLOR = 0xFFFFFFFF;
	/**
	 * Length in milliseconds of each press and release animation, as passed to
	 * ValueAnimator.setDuration.
	 */
	private static final int ANIM_DURATION = 100;

	private float cornerRadius = 0f;
	private float strokeWidth = 0f;
	private int strokeColor = 0xFF000000;
	private ColorStateList fillColor = ColorStateList.valueOf(
			DEFAULT_FILL_COLOR);
	private Paint strokePaint;
	private Paint fillPaint;
	private Paint shadowPaint;
	private float shadowRadius = 0f;
	private BlurMaskFilter normalShadow;
	private BlurMaskFilter pressedShadow;
	/**
	 * Running press or release animation, or null when idle; when null, onDraw shows the fully
	 * pressed look if isPressed() is true and the resting look otherwise.
	 */
	private ValueAnimator animator = null;
	/**
	 * Last pressed state seen by drawableStateChanged, so that an animation starts only when the
	 * state actually changes.
	 */
	private boolean pressed = false;
	private ScaledViewUtils scaleUtils;

	/**
	 * Reused by every onDraw call so that drawing allocates no rectangles.
	 */
	private final RectF frameRect = new RectF();
	private final RectF strokeRect = new RectF();
	private final RectF shadowRect = new RectF();

	/**
	 * Scratch channel arrays for getAnimColor, indexed 0 alpha, 1 red, 2 green, 3 blue.
	 */
	private final int[] pressedArgb = new int[4];
	private final int[] normalArgb = new int[4];
	private final int[] transitionArgb = new int[4];

	public ScaledElevatedFrame(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledElevatedFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledElevatedFrame(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// ViewGroups skip onDraw by default; this turns it on so that the frame and shadow are
		// painted.
		setWillNotDraw(false);
		// Renders into a software layer, which is where the BlurMaskFilter on the shadow paint is
		// drawn.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		scaleUtils = new ScaledViewUtils(context);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setColor(strokeColor);
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		shadowPaint = new Paint();
		shadowPaint.setAntiAlias(true);
		shadowPaint.setColor(SHADOW_COLOR);
		shadowPaint.setStyle(Paint.Style.FILL);

		// Without attributes the defaults stay: zero radii and stroke width, a white fill, and
		// padding that is not scaled.
		if (attrs == null) return;

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledElevatedFrame, 0, 0);
		for (int i = 0; i < a.length(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledElevatedFrame_cornerRadius) {
				// The default handed to getDimension is the current screen size converted to
				// resource pixels, so an absent value converts back to itself; a present value is
				// read in resource pixels and scaled to screen pixels.
				float dp = a.getDimension(attr, scaleUtils.sizeScreenPxToResPx(
						cornerRadius));
				setCornerRadius(scaleUtils.sizeResPxToScreenPx(dp));
			} else if (attr == R.styleable.ScaledElevatedFrame_shadowRadius) {
				float dp = a.getDimension(attr, scaleUtils.sizeScreenPxToResPx(
						shadowRadius));
				setShadowRadius(scaleUtils.sizeResPxToScreenPx(dp));
			} else if (attr == R.styleable.ScaledElevatedFrame_android_fillColor) {
				ColorStateList stateList = a.getColorStateList(attr);
				// A missing color state list leaves the white default fill in place.
				if (stateList != null) setFillColor(stateList);
			} else if (attr == R.styleable.ScaledElevatedFrame_android_strokeColor) {
				setStrokeColor(a.getColor(attr, strokeColor));
			} else if (attr == R.styleable.ScaledElevatedFrame_scaledStrokeWidth) {
				float dp = a.getDimension(attr, scaleUtils.sizeScreenPxToResPx(
						strokeWidth));
				setStrokeWidth(scaleUtils.sizeResPxToScreenPx(dp));
			}
		}
		a.recycle();

		scaleUtils.initScaledPadding(this, "ScaledElevatedFrame", attrs);
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	public void setCornerRadius(float radius) {
		cornerRadius = radius;
	}

	public float getShadowRadius() {
		return shadowRadius;
	}

	/**
	 * Caches blur filters for the two radii onDraw uses most: the full radius at rest and half of
	 * it when fully pressed; any radius in between gets a new filter on each frame. A radius of
	 * zero or less clears both filters and the paint's mask.
	 */
	public void setShadowRadius(float radius) {
		shadowRadius = radius;
		if (radius > 0f) {
			normalShadow = new BlurMaskFilter(radius,
					BlurMaskFilter.Blur.NORMAL);
			// Relies on shadowRadius being assigned first, because getShadowRadius(1f) halves the
			// field; with 12 stored this gives 6.
			pressedShadow = new BlurMaskFilter(getShadowRadius(1f),
					BlurMaskFilter.Blur.NORMAL);
		} else {
			normalShadow = null;
			pressedShadow = null;
			shadowPaint.setMaskFilter(null);
		}
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
		strokePaint.setColor(strokeColor);
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
		strokePaint.setStrokeWidth(strokeWidth);
	}

	public ColorStateList getFillColor() {
		return fillColor;
	}

	public void setFillColor(ColorStateList fillColor) {
		this.fillColor = fillColor;
	}

	/**
	 * Measures only the first child. If the width is not exact, the child is first measured
	 * freely; its width plus padding becomes the frame width for UNSPECIFIED, or for AT_MOST when
	 * it is below the limit. The height is then found by measuring the child at the resolved inner
	 * width. A last call gives the child the inner width and height, and it is skipped when the
	 * child's last measured size already matches.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = null;
		if (getChildCount() != 0) child = getChildAt(0);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// Becomes true once the child has been measured in this pass, and is handed on to the
		// later measureView calls.
		boolean forceMeasure = false;
		// size of the child at its last measurement, null if not measured
		Integer width = null;
		Integer height = null;

		int desiredWidth = getPaddingLeft() + getPaddingRight();
		if (widthMode != MeasureSpec.EXACTLY && child != null) {
			scaleUtils.measureView(child, null, null, null, null, false);

			width = child.getMeasuredWidth();
			height = child.getMeasuredHeight();
			desiredWidth += width;
			forceMeasure = true;
		}

		// Example: AT_MOST 400, padding 16 and 16, natural child width 200 gives desiredWidth 232,
		// which is below 400, so the frame is 232 wide; with a natural width of 500 it stays 400.
		if (widthMode == MeasureSpec.UNSPECIFIED || (widthMode ==
				MeasureSpec.AT_MOST && desiredWidth < widthSize)) {
			widthSize = desiredWidth;
		}

		// Clamped at zero so that padding wider than the frame never yields a negative child
		// width.
		int childWidth = Math.max(0, widthSize - getPaddingLeft() -
				getPaddingRight());

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int desiredHeight = getPaddingTop() + getPaddingBottom();
		if (heightMode != MeasureSpec.EXACTLY && child != null) {
			// The height from the first measure is kept only if it was taken at this same inner
			// width, as in the AT_MOST example, where 232 minus 32 is again 200.
			if (width == null || width != childWidth) {
				scaleUtils.measureView(child, null, null, childWidth, null,
						forceMeasure);

				width = childWidth;
				height = child.getMeasuredHeight();
				forceMeasure = true;
			}
			desiredHeight += height;
		}

		if (heightMode == MeasureSpec.UNSPECIFIED || (heightMode ==
				MeasureSpec.AT_MOST && desiredHeight < heightSize)) {
			heightSize = desiredHeight;
		}

		int childHeight = Math.max(0, heightSize - getPaddingTop() -
				getPaddingBottom());

		if (child != null) {
			// width is non-null whenever height is, so the height comparison is only reached with
			// both set.
			if (width == null || width != childWidth ||
					height != childHeight) {
				scaleUtils.measureView(child, null, null, childWidth,
						childHeight, forceMeasure);
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// The child fills the whole inner area, whatever size it measured.
		if (getChildCount() == 0) return;

		View child = getChildAt(0);
		int childLeft = getPaddingLeft();
		int childTop = getPaddingTop();
		int childRight = getWidth() - getPaddingRight();
		int childBottom = getHeight() - getPaddingBottom();
		child.layout(childLeft, childTop, childRight, childBottom);
	}

	/**
	 * The field is cleared before cancel, because cancel fires the end listener; the end handlers
	 * then see a different animator and return, so no release animation is chained. invalidate
	 * redraws from isPressed() alone.
	 */
	public void stopAnimation() {
		if (animator != null) {
			ValueAnimator anim = animator;
			animator = null;
			anim.cancel();
			invalidate();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Cancels in the same way once the window stops being visible, so that no animation runs
		// unseen.
		if (animator != null && visibility != VISIBLE) {
			ValueAnimator anim = animator;
			animator = null;
			anim.cancel();
			invalidate();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (animator != null) {
			ValueAnimator anim = animator;
			animator = null;
			anim.cancel();
		}
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	/**
	 * Draws the shadow, then the fill, then the stroke, so each later layer covers the earlier
	 * ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		frameRect.set(getPaddingLeft(), getPaddingTop(), getWidth() -
				getPaddingRight(), getHeight() - getPaddingBottom());

		float pressCoef = getPressedValue();
		float shadowRadius = getShadowRadius(pressCoef);
		if (shadowRadius > 0f) {
			shadowRect.set(frameRect);
			// Shifts the shadow down and right by a third of the current radius: 12 gives an
			// offset of 4, and the pressed radius 6 gives 2.
			shadowRect.offset(shadowRadius / 3f, shadowRadius / 3f);
			shadowPaint.setMaskFilter(getBlurMaskFilter(shadowRadius));
			canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius,
					shadowPaint);
		}

		strokeRect.set(frameRect);
		// Inset by half the stroke width because a stroke is centred on its path; with width 4 and
		// cornerRadius 10, the inset is 2 and the path radius 8, so the outer edge of the stroke
		// follows frameRect with radius 10.
		strokeRect.inset(strokeWidth / 2f, strokeWidth / 2f);
		int fillColor = getAnimColor(pressCoef);
		fillPaint.setColor(fillColor);
		float radius = cornerRadius - (strokeWidth / 2f);
		// The fill uses the inset rectangle too, so its edge lies under the middle of the stroke.
		canvas.drawRoundRect(strokeRect, radius, radius, fillPaint);
		if (strokeWidth > 0f) {
			canvas.drawRoundRect(strokeRect, radius, radius, strokePaint);
		}
	}

	/**
	 * Returns 0 at rest and 1 when fully pressed, or the animator's current value between them;
	 * the cast matches the Float values of ValueAnimator.ofFloat.
	 */
	private float getPressedValue() {
		if (animator == null && isPressed()) return 1f;
		if (animator == null) return 0f;
		return (Float)animator.getAnimatedValue();
	}

	/**
	 * Computes radius times (1 minus half the press value): a radius of 12 at 0.5 gives 9. The
	 * exact results at 0 and 1 let getBlurMaskFilter match its cached filters by equality.
	 */
	private float getShadowRadius(float pressedValue) {
		float shadowRadius = this.shadowRadius;
		if (shadowRadius == 0f || pressedValue == 0f) return shadowRadius;
		if (pressedValue == 1f) return shadowRadius / 2f;
		return shadowRadius -= (shadowRadius * pressedValue) / 2f;
	}

	private BlurMaskFilter getBlurMaskFilter(float shadowRadius) {
		if (shadowRadius == this.shadowRadius) {
			return normalShadow;
		} else if (shadowRadius == this.shadowRadius / 2f) {
			return pressedShadow;
		} else {
			return new BlurMaskFilter(shadowRadius,
					BlurMaskFilter.Blur.NORMAL);
		}
	}

	/**
	 * The pressed and empty state sets select the two end colors, with white when the list has no
	 * match; equal colors need no blending.
	 */
	private int getAnimColor(float pressedValue) {
		int pressedColor = fillColor.getColorForState(PRESSED_STATE_SET,
				DEFAULT_FILL_COLOR);
		int normalColor =
				fillColor.getColorForState(EMPTY_STATE_SET, DEFAULT_FILL_COLOR);
		if (normalColor == pressedColor) return normalColor;

		decomposeColor(pressedColor, pressedArgb);
		decomposeColor(normalColor, normalArgb);
		getTransitionColor(pressedValue, normalArgb, pressedArgb,
				transitionArgb);
		return composeColor(transitionArgb);
	}

	/**
	 * Shifts of 24, 16, 8 and 0 pick alpha, red, green and blue; the 0xFF mask drops the sign bits
	 * that the arithmetic shift copies in for alpha.
	 */
	private void decomposeColor(int color, int[] dest) {
		for (int i = 0; i < 4; i++) {
			dest[i] = (color >> ((3 - i) * 8)) & 0xFF;
		}
	}

	/**
	 * Packs the channels back in the same order; each blended channel lies between two byte
	 * values, so no bits overlap.
	 */
	private int composeColor(int[] argb) {
		int color = 0;
		for (int i = 0; i < 4; i++) {
			color |= (argb[i] << ((3 - i) * 8));
		}
		return color;
	}

	/**
	 * Blends linearly per channel: normal red 255, pressed red 200 at coef 0.5 gives 255 plus
	 * Math.round(-27.5), which is -27, so 228.
	 */
	private void getTransitionColor(float coef, int[] normalArgb,
			int[] pressedArgb, int[] transitionArgb) {
		for (int i = 0; i < 4; i++) {
			transitionArgb[i] = normalArgb[i] +
					Math.round(coef * (pressedArgb[i] - normalArgb[i]));
		}
	}

	/**
	 * Only clickable frames animate. A press always starts the press animation; a release starts
	 * the release animation only when none is running, and otherwise onEndMotionDownAnim starts it
	 * once the press animation ends, so the press look is always reached first.
	 */
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		if (isClickable() && pressed != isPressed()) {
			pressed = isPressed();
			if (pressed) {
				startMotionDownAnim();
			} else {
				if (animator == null) {
					startMotionUpAnim();
				}
			}
		}
	}

	/**
	 * Cancelling a running animation fires its end handler, which clears the field before a new
	 * animator takes its place.
	 */
	private void startMotionDownAnim() {
		if (animator != null) animator.cancel();
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(ANIM_DURATION);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onEndMotionDownAnim(animation);
			}
		});
		// Each frame invalidates so that onDraw reads the new animated value.
		animator.addUpdateListener(animation -> invalidate());
		animator.start();

		invalidate();
	}

	/**
	 * Ignores ends from animators that are no longer current. If the finger was lifted during the
	 * press animation, the release animation plays now.
	 */
	private void onEndMotionDownAnim(Animator animation) {
		if (animator != animation) return;
		animator = null;
		if (!isPressed()) startMotionUpAnim();
	}

	/**
	 * Runs from 1 back to 0 with acceleration, mirroring the press animation.
	 */
	private void startMotionUpAnim() {
		if (animator != null) animator.cancel();
		animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(ANIM_DURATION);
		animator.setInterpolator(new AccelerateInterpolator());
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onEndMotionUpAnim(animation);
			}
		});
		animator.addUpdateListener(animation -> invalidate());
		animator.start();

		invalidate();
	}

	/**
	 * Clearing the field lets onDraw fall back to isPressed(), which gives 0 after a release.
	 */
	private void onEndMotionUpAnim(Animator animation) {
		if (animator != animation) return;
		animator = null;
	}

}
