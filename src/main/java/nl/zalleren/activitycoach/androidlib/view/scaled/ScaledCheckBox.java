/*
 * Checkbox that uses a scaled background drawable and measures to a square of 14 scaled units plus
 * padding. It is made clickable and focusable so taps toggle it.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import nl.zalleren.activitycoach.androidlib.R;

public class ScaledCheckBox extends CompoundButton {
	private static final int DEFAULT_SIZE = 14;

	private int defaultSize;

	public ScaledCheckBox(Context context) {
		super(context);
		init(context);
	}

	public ScaledCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScaledCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * No attributes are read, so every constructor gives the same look.
	 */
	private void init(Context context) {
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
		setBackground(scaleUtils.getScaledDrawable(R.raw.bg_checkbox));
		defaultSize = Math.round(scaleUtils.sizeScaledToPx(DEFAULT_SIZE));
		setClickable(true);
		setFocusable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With 4 px padding on each side and defaultSize 28, the preferred width is 36. An AT_MOST
		// limit of 30 gives 30, UNSPECIFIED gives 36, and EXACTLY keeps the spec size.
		int width = getPaddingLeft() + getPaddingRight() + defaultSize;
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int reqWidth = MeasureSpec.getSize(widthMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED ||
				(mode == MeasureSpec.AT_MOST && width < reqWidth)) {
			reqWidth = width;
		}

		int height = getPaddingTop() + getPaddingBottom() + defaultSize;
		mode = MeasureSpec.getMode(heightMeasureSpec);
		int reqHeight = MeasureSpec.getSize(heightMeasureSpec);
		if (mode == MeasureSpec.UNSPECIFIED ||
				(mode == MeasureSpec.AT_MOST && height < reqHeight)) {
			reqHeight = height;
		}
		setMeasuredDimension(reqWidth, reqHeight);
	}
}
