/*
 * Draws a checkbox-style toggle as a rounded outline with a circular knob that slides between its
 * left and right ends, with its sizes converted from scaled units in init. The checked state
 * itself is kept by CompoundButton; this class decides how to draw it. A click, or setChecked with
 * animate true, starts a short animation from 0 to 1 that moves the knob toward the new state;
 * onDraw reads isChecked() and the animator together to place the knob and pick its colour. Only
 * the animator held in the field counts: a replaced one cancels itself on its next frame and its
 * end is ignored.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CompoundButton;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Represents a switch view that can be scaled.
 */
public class ScaledSwitchView extends CompoundButton {
	/**
	 * Switch size and minimum view height in scaled units; the minimum height keeps the view
	 * taller than the drawn switch.
	 */
	private static final int SWITCH_WIDTH = 50;
	private static final int SWITCH_HEIGHT = 18;
	private static final int MIN_HEIGHT = 40;

	private static final float STROKE_WIDTH = 0.5f;
	/**
	 * Gap between the knob and the inner edge of the outline, in scaled units.
	 */
	private static final float CIRCLE_MARGIN = 1f;

	private Paint strokePaint;
	private RectF strokeRect;
	private float strokeRadius;
	private Paint circlePaint;
	private float circleRadius;
	private float circleY;
	private float circleMinX;
	private float circleMaxX;
	/**
	 * Both colours default to black until set by code or by the checkedColor and uncheckedColor
	 * attributes.
	 */
	private int checkedColor = Color.BLACK, uncheckedColor = Color.BLACK;
	private ValueAnimator animator = null;

	private int switchWidth, switchHeight, minHeight;

	public ScaledSwitchView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledSwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledSwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Before we do ANY scaled layout, make sure to initialize the view helper class
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);

		switchWidth = Math.round(scaleUtils.sizeScaledToPx(SWITCH_WIDTH));
		switchHeight = Math.round(scaleUtils.sizeScaledToPx(SWITCH_HEIGHT));
		minHeight = Math.round(scaleUtils.sizeScaledToPx(MIN_HEIGHT));
		float strokeWidth = scaleUtils.sizeScaledToPx(STROKE_WIDTH);
		float circleMargin = scaleUtils.sizeScaledToPx(CIRCLE_MARGIN);

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);
		// The stroke is centred on its path, so the outline and its radius are inset by half the
		// stroke width to keep the line inside the switch bounds.
		strokeRadius = switchHeight / 2f - strokeWidth / 2f;
		strokeRect = new RectF(strokeWidth / 2f, strokeWidth / 2f,
				switchWidth - strokeWidth / 2f, switchHeight - strokeWidth / 2f);

		// For example, at a scale where one unit is one pixel: radius = (18 - 1 - 2) / 2 = 7.5,
		// circleMinX = 0.5 + 1 + 7.5 = 9 and circleMaxX = 50 - 9 = 41.
		circleRadius = (switchHeight - strokeWidth * 2 - circleMargin * 2) / 2;
		circleY = switchHeight / 2f;
		circleMinX = strokeWidth + circleMargin + circleRadius;
		circleMaxX = switchWidth - circleMinX;

		circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
		circlePaint.setStyle(Paint.Style.FILL);

		// Without XML attributes, the colours keep their defaults.
		if (attrs == null) {
			return;
		}

		TypedArray ta = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ScaledSwitchView, 0, 0);

		for (int i=0; i < ta.length(); i++) {
			int attribute = ta.getIndex(i);
			if (attribute == R.styleable.ScaledSwitchView_checkedColor) {
				setCheckedColor(ta.getColor(attribute, checkedColor));
			} else if (attribute == R.styleable.ScaledSwitchView_uncheckedColor) {
				setUncheckedColor(ta.getColor(attribute, uncheckedColor));
			}
		}
		ta.recycle();
	}

	public int getCheckedColor() {
		return checkedColor;
	}

	public void setCheckedColor(int checkedColor) {
		this.checkedColor = checkedColor;
	}

	public int getUncheckedColor() {
		return uncheckedColor;
	}

	public void setUncheckedColor(int uncheckedColor) {
		this.uncheckedColor = uncheckedColor;
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws for changes made without animation, including changes made by CompoundButton's
		// own toggle.
		invalidate();
	}

	public void setChecked(boolean checked, boolean animate) {
		setChecked(checked);
		if (animate) {
			// The animation starts after the state change, so onDraw already sees the new checked
			// value and moves the knob toward it.
			startAnimation();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int desiredWidth = switchWidth + getPaddingLeft() + getPaddingRight();
		int measuredWidth;
		if (widthMode == MeasureSpec.UNSPECIFIED ||
				(widthMode == MeasureSpec.AT_MOST && desiredWidth < widthSize)) {
			// Big enough
			measuredWidth = desiredWidth;
		} else {
			// Exact size, or at most but smaller than desired
			measuredWidth = widthSize;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// The height asked for is never below minHeight, even when the switch and its padding are
		// smaller.
		int desiredHeight = Math.max(minHeight, switchHeight + getPaddingTop() + getPaddingBottom());
		int measuredHeight;
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				(heightMode == MeasureSpec.AT_MOST && desiredHeight < heightSize)) {
			// Big enough
			measuredHeight = desiredHeight;
		} else {
			// Exact size, or at most but smaller than desired
			measuredHeight = heightSize;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();

		// Centres the switch in the space left after padding, so a larger measured size adds equal
		// space on both sides.
		int centerOffsetX = (getWidth() - getPaddingLeft() - getPaddingRight() - switchWidth) / 2;
		int centerOffsetY = (getHeight() - getPaddingTop() - getPaddingBottom() - switchHeight) / 2;
		canvas.translate(getPaddingLeft() + centerOffsetX, getPaddingTop() + centerOffsetY);

		// The checked colour appears only once an animation has finished, so the knob slides in
		// the unchecked colour.
		if (isChecked() && animator == null) {
			strokePaint.setColor(checkedColor);
			circlePaint.setColor(checkedColor);
		} else {
			strokePaint.setColor(uncheckedColor);
			circlePaint.setColor(uncheckedColor);
		}
		canvas.drawRoundRect(strokeRect, strokeRadius, strokeRadius, strokePaint);

		float circleX;
		if (!isChecked() || animator != null) {
			// While animating, the knob moves from circleMinX to circleMaxX when the new state is
			// checked, and the other way when it is unchecked; for example, checked at fraction
			// 0.25 with the numbers above gives 9 + 32 * 0.25 = 17.
			if (isChecked() && animator != null) {
				circleX = circleMinX + (circleMaxX - circleMinX) * ((float) animator.getAnimatedValue());
			} else if (isChecked()) {
				circleX = circleMaxX;
			} else if (animator != null) {
				circleX = circleMaxX - (circleMaxX - circleMinX) * ((float) animator.getAnimatedValue());
			} else {
				circleX = circleMinX;
			}
		} else {
			circleX = circleMaxX;
		}
		canvas.drawCircle(circleX, circleY, circleRadius, circlePaint);

		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				// After the click, execution falls through to return true, so the release is
				// consumed like DOWN and CANCEL and is not passed to CompoundButton's handler.
				performClick();
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_DOWN:
				return true;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick() {
		// CompoundButton's performClick toggles the checked state before the knob animation
		// starts.
		super.performClick();
		if (animator != null)
			animator.cancel();
		startAnimation();
		return true;
	}

	private void startAnimation() {
		// Any earlier animator is replaced here without being cancelled; onSwitchAnimationUpdate
		// then stops it on its next frame.
		animator = ValueAnimator.ofFloat(0, 1);
		animator.setDuration(200);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(this::onSwitchAnimationUpdate);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onSwitchAnimationEnd((ValueAnimator) animation);
			}
		});
		animator.start();

		invalidate();
	}

	private void onSwitchAnimationUpdate(ValueAnimator animation) {
		// An animation that is no longer the current one stops itself, so only one knob animation
		// keeps running.
		if (animator != animation)
			animation.cancel();
		invalidate();
	}

	private void onSwitchAnimationEnd(ValueAnimator animation) {
		// The end of a replaced animation is ignored, so it cannot clear the field that now holds
		// a newer animator.
		if (animator == animation) {
			animator = null;
			invalidate();
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if (animator != null && visibility != VISIBLE) {
			animator.cancel();
			animator = null;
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
}
