/*
 * Draws a radio button with canvas calls instead of a button drawable. Stroke widths, margin and
 * default size are given in scaled units and converted to pixels in init. At draw time they are
 * multiplied by the ratio of the actual size to the default size, so the proportions stay the same
 * at any size. Touch handling sets a pressed flag that shows the checked look until release, and
 * clicks on release. toggle only ever checks the button, so unchecking has to go through
 * setChecked(false).
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Radio button that is scaled to the device's DPI.
 *
 * When unchecked, it shows a circle outline in the unchecked color. When
 * checked or while it is touched, it shows a thicker outline with a filled
 * inner circle in the checked color. Toggling never unchecks the button.
 */
public class ScaledRadioButton extends CompoundButton {
	/**
	 * Sizes in scaled units; the pixel values are measured against defaultSize when drawing.
	 */
	private static final float DEFAULT_SIZE = 28f;
	private static final float UNCHECKED_STROKE_WIDTH = 0.75f;
	private static final float CHECKED_STROKE_WIDTH = 1.25f;
	private static final float CHECK_MARGIN = 3f;

	/**
	 * Both colors stay black unless layout attributes or the setters change them.
	 */
	private int uncheckedColor = Color.BLACK;
	private int checkedColor = Color.BLACK;
	private int defaultSize;
	private float uncheckedStrokeWidth;
	private float checkedStrokeWidth;
	private float checkMargin;
	private Paint uncheckedStrokePaint, checkedStrokePaint, checkPaint;
	/**
	 * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while true, the checked look is
	 * drawn.
	 */
	private boolean isTouchDown = false;

	public ScaledRadioButton(Context context) {
		super(context);

		init(context, null);
	}

	public ScaledRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context, attrs);
	}

	public ScaledRadioButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		defaultSize = Math.round(scaleUtils.sizeScaledToPx(DEFAULT_SIZE));
		uncheckedStrokeWidth = scaleUtils.sizeScaledToPx(UNCHECKED_STROKE_WIDTH);
		checkedStrokeWidth = scaleUtils.sizeScaledToPx(CHECKED_STROKE_WIDTH);
		checkMargin = scaleUtils.sizeScaledToPx(CHECK_MARGIN);

		// The paints are built before the attributes are read because the color setters write into
		// them.
		uncheckedStrokePaint = new Paint();
		uncheckedStrokePaint.setAntiAlias(true);
		uncheckedStrokePaint.setColor(uncheckedColor);
		uncheckedStrokePaint.setStyle(Paint.Style.STROKE);
		uncheckedStrokePaint.setStrokeWidth(uncheckedStrokeWidth);

		checkedStrokePaint = new Paint();
		checkedStrokePaint.setAntiAlias(true);
		checkedStrokePaint.setColor(checkedColor);
		checkedStrokePaint.setStyle(Paint.Style.STROKE);
		checkedStrokePaint.setStrokeWidth(checkedStrokeWidth);

		checkPaint = new Paint();
		checkPaint.setAntiAlias(true);
		checkPaint.setColor(checkedColor);
		checkPaint.setStyle(Paint.Style.FILL);

		if (attrs == null)
			return;

		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(attrs,
				R.styleable.ScaledRadioButton, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledRadioButton_uncheckedColor)
				setUncheckedColor(a.getColor(attr, uncheckedColor));
			else if (attr == R.styleable.ScaledRadioButton_checkedColor)
				setCheckedColor(a.getColor(attr, checkedColor));
		}
		a.recycle();

		// Padding setup is passed to ScaledViewUtils with this view's styleable name and the same
		// attributes.
		scaleUtils.initScaledPadding(this, "ScaledRadioButton", attrs);
	}

	/**
	 * The setters update the paints but do not invalidate; changes show at the next draw.
	 */
	public void setUncheckedColor(int uncheckedColor) {
		this.uncheckedColor = uncheckedColor;
		uncheckedStrokePaint.setColor(uncheckedColor);
	}

	public void setCheckedColor(int checkedColor) {
		this.checkedColor = checkedColor;
		checkedStrokePaint.setColor(checkedColor);
		checkPaint.setColor(checkedColor);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// With no constraint, or an AT_MOST limit above defaultSize, the default is used; an
		// EXACTLY size is kept.
		if (widthMode == MeasureSpec.UNSPECIFIED)
			width = defaultSize;
		else if (widthMode == MeasureSpec.AT_MOST && defaultSize < width)
			width = defaultSize;

		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode == MeasureSpec.UNSPECIFIED)
			height = defaultSize;
		else if (heightMode == MeasureSpec.AT_MOST && defaultSize < height)
			height = defaultSize;

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int x1 = getPaddingLeft();
		int x2 = getWidth() - getPaddingRight();
		int y1 = getPaddingTop();
		int y2 = getHeight() - getPaddingBottom();
		// The circle fits the smaller side of the padded area; a zero or negative size draws
		// nothing.
		int size = Math.min(x2 - x1, y2 - y1);
		if (size <= 0)
			return;

		// Example: with defaultSize 56 px and size 84 px the ratio is 1.5, so every stroke and
		// margin grows by half; the stroke widths are set on the paints on every draw.
		float ratio = ((float)size / defaultSize);
		float checkedStrokeWidth = this.checkedStrokeWidth * ratio;
		checkedStrokePaint.setStrokeWidth(checkedStrokeWidth);
		float uncheckedStrokeWidth = this.uncheckedStrokeWidth * ratio;
		uncheckedStrokePaint.setStrokeWidth(uncheckedStrokeWidth);
		float checkMargin = this.checkMargin * ratio;

		float radius = size / 2f;
		// Centers the square in the padded area: x1=0, x2=100 and size 60 give centerX 0+20+30=50.
		float centerX = x1 + (x2 - x1 - size) / 2f + radius;
		float centerY = y1 + (y2 - y1 - size) / 2f + radius;

		if (isTouchDown || isChecked()) {
			// The outline radius is cut by half the stroke so the line stays inside size; the fill
			// radius leaves a gap of checkMargin inside the full stroke.
			canvas.drawCircle(centerX, centerY, radius - checkedStrokeWidth / 2f,
					checkedStrokePaint);
			canvas.drawCircle(centerX, centerY,
					radius - checkedStrokeWidth - checkMargin, checkPaint);
		} else {
			canvas.drawCircle(centerX, centerY, radius - uncheckedStrokeWidth / 2f,
					uncheckedStrokePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every event is consumed; up and cancel act only after a down. Because
		// CompoundButton.performClick toggles the button, a release calls toggle.
		if (event.getAction() == MotionEvent.ACTION_DOWN && !isTouchDown) {
			isTouchDown = true;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_UP && isTouchDown) {
			isTouchDown = false;
			performClick();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL && isTouchDown) {
			isTouchDown = false;
			invalidate();
		}
		return true;
	}

	@Override
	public boolean performClick() {
		return super.performClick();
	}

	@Override
	public void toggle() {
		// Only an unchecked button changes here, so tapping a checked button leaves it checked.
		if (!isChecked())
			super.toggle();
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Redraws after any change of checked state, including calls from toggle.
		invalidate();
	}
}
