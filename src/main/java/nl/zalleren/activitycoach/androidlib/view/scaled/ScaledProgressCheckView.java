/*
 * Circular status indicator with four states: an idle grey outline, an outline with a filled inner
 * circle in the complete or failed color, and a loading icon while in progress. The icon rotates
 * only while a ValueAnimator runs. setState, the activity pause/resume/destroy callbacks,
 * visibility changes and detaching all call updateAnimation. That method starts the animator when
 * shouldAnimate holds and cancels it otherwise. Each animation frame invalidates the view, and
 * onDraw reads the animator's current value to set the rotation. Drawing uses the largest centered
 * square that fits the view.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.AnimatableView;

/**
 * View which shows an empty circle outline in the idle state. In the complete
 * and failed states, it shows a circle outline with a filled inner circle in
 * the complete or failed color. In the in-progress state, it shows a rotating
 * loading icon while the view is resumed, attached and visible.
 */
public class ScaledProgressCheckView extends View implements AnimatableView {
	public enum State {
		IDLE,
		IN_PROGRESS,
		COMPLETE,
		FAILED
	}

	/**
	 * DEFAULT_SIZE, STROKE_WIDTH and FILL_MARGIN are in scaled units, converted to pixels with
	 * ScaledViewUtils.
	 */
	private static final int DEFAULT_SIZE = 36;

	private static final float STROKE_WIDTH = 0.75f;
	private static final int IDLE_COLOR = 0xffafafaf;
	private static final int ANIM_DURATION = 1000;
	private static final float FILL_MARGIN = 3.25f;

	private ScaledViewUtils scaleUtils;
	private Drawable loadingIcon;
	private float strokeWidth;
	private int fillMargin;
	private int completeColor, failedColor;
	private Paint strokePaint, fillPaint;

	private State state = State.IDLE;
	/**
	 * Starts false, so an IN_PROGRESS view shows a still icon until
	 * resumeAnimationOnActivityResume is called.
	 */
	private boolean resumed = false;
	/**
	 * Set in onDetachedFromWindow and not cleared anywhere in this class, so after detaching,
	 * shouldAnimate stays false.
	 */
	private boolean detached = false;
	private ValueAnimator animator = null;

	/**
	 * Rectangles reused on every draw, so onDraw allocates nothing.
	 */
	private final Rect contentRect = new Rect();
	private final RectF strokeRect = new RectF();
	private final Rect fillRect = new Rect();

	public ScaledProgressCheckView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledProgressCheckView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledProgressCheckView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		loadingIcon = ContextCompat.getDrawable(context, R.drawable.icon_loading);
		strokeWidth = scaleUtils.sizeScaledToPx(STROKE_WIDTH);
		fillMargin = Math.round(scaleUtils.sizeScaledToPx(FILL_MARGIN));

		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidth);

		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);

		Resources res = getResources();
		// The failed color always comes from resources; only the complete color can be overridden
		// by a layout attribute.
		completeColor = res.getColor(R.color.default_blue);
		failedColor = res.getColor(R.color.text_error);

		if (attrs == null)
			return;

		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs,
				R.styleable.ScaledProgressCheckView, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledProgressCheckView_completeColor)
				setCompleteColor(a.getColor(attr, completeColor));
		}
		// The TypedArray must be recycled after reading.
		a.recycle();
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		// The state is stored before updateAnimation because shouldAnimate reads it; invalidate
		// redraws states that have no animator.
		this.state = state;
		updateAnimation();
		invalidate();
	}

	/**
	 * This does not invalidate; the new color shows at the next draw.
	 */
	public void setCompleteColor(int completeColor) {
		this.completeColor = completeColor;
	}

	@Override
	public void pauseAnimationOnActivityPause() {
		resumed = false;
		updateAnimation();
	}

	@Override
	public void resumeAnimationOnActivityResume() {
		resumed = true;
		updateAnimation();
	}

	@Override
	public void stopAnimationOnActivityDestroy() {
		// Destroy is handled like pause: the animator is cancelled and dropped.
		resumed = false;
		updateAnimation();
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Only this view's own visibility is tested in shouldAnimate, not that of its parents.
		updateAnimation();
	}

	@Override
	protected void onDetachedFromWindow() {
		detached = true;
		updateAnimation();
		super.onDetachedFromWindow();
	}

	/**
	 * An animator that is already running is kept, so repeated calls while animating do not
	 * restart the rotation; any failing condition cancels it.
	 */
	private void updateAnimation() {
		if (shouldAnimate()) {
			if (animator == null)
				startAnimation();
		} else {
			stopAnimation();
		}
	}

	private boolean shouldAnimate() {
		return state == State.IN_PROGRESS && resumed && !detached &&
				getVisibility() == VISIBLE;
	}

	private void startAnimation() {
		// Drops any earlier animator so only one instance ever invalidates the view.
		stopAnimation();
		// Runs 0 to 1 once per second, linearly and without end; onDraw multiplies the value by
		// 360 to get the angle.
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(ANIM_DURATION);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.addUpdateListener(valueAnimator -> invalidate());
		animator.start();
		invalidate();
	}

	private void stopAnimation() {
		// Calling this with no animator does nothing; otherwise invalidate redraws the icon
		// unrotated.
		if (animator == null)
			return;

		animator.cancel();
		animator = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int defaultSize = Math.round(scaleUtils.sizeScaledToPx(DEFAULT_SIZE));

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// A missing constraint or a larger AT_MOST limit gives the default size; an EXACTLY size
		// is kept, so the view need not be square.
		if (widthMode == MeasureSpec.UNSPECIFIED || widthMode ==
				MeasureSpec.AT_MOST && defaultSize < width)
			width = defaultSize;

		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.UNSPECIFIED || heightMode ==
				MeasureSpec.AT_MOST && defaultSize < height)
			height = defaultSize;

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Example: a 100x60 view gives contentSize 60, center (50,30) and contentRect
		// (20,0,80,60); integer halves can shrink an odd size by one pixel.
		int contentSize = Math.min(getWidth(), getHeight());
		int centerX = getWidth()/2, centerY = getHeight()/2;
		contentRect.set(centerX - contentSize/2, centerY - contentSize/2,
				centerX + contentSize/2, centerY + contentSize/2);
		fillRect.set(contentRect);
		fillRect.inset(fillMargin, fillMargin);

		if (state == State.IN_PROGRESS) {
			canvas.save();
			// Without an animator, such as while paused, the icon is drawn at its unrotated angle.
			if (animator != null) {
				// Example: an animated value of 0.25 rotates the icon 90 degrees around the
				// center.
				float angle = 360 * (Float) animator.getAnimatedValue();
				canvas.rotate(angle, centerX, centerY);
			}
			loadingIcon.setBounds(fillRect);
			loadingIcon.draw(canvas);
			canvas.restore();
			return;
		}

		int fgColor;
		if (state == State.COMPLETE) {
			fgColor = completeColor;
		} else if (state == State.FAILED) {
			fgColor = failedColor;
		} else {
			fgColor = IDLE_COLOR;
		}

		strokeRect.set(contentRect);
		// Insetting by half the stroke keeps the outline inside contentRect.
		strokeRect.inset(strokeWidth / 2f, strokeWidth / 2f);
		strokePaint.setColor(fgColor);
		canvas.drawCircle(centerX, centerY, strokeRect.width()/2f,
				strokePaint);

		// IDLE shows only the outline; COMPLETE and FAILED add the inner circle inset by
		// fillMargin.
		if (state != State.IDLE) {
			fillPaint.setColor(fgColor);
			canvas.drawCircle(centerX, centerY, fillRect.width()/2f,
					fillPaint);
		}
	}
}
