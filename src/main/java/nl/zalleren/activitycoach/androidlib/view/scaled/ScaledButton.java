/*
 * Button that reads its text size, background, compound drawable heights, padding and minimum size
 * from custom attributes given in scaled units, and converts them to screen pixels through
 * ScaledViewUtils. The compound drawable heights work because the superclass constructor has
 * already applied the XML drawables when init runs.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A button that uses project scaling.
 */
public class ScaledButton extends AppCompatButton {
	private ScaledViewUtils scaleUtils;

	public ScaledButton(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		// Without attributes, only scaleUtils is set, which the scaled text size accessors still
		// need.
		if (attrs == null) return;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledButton, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledButton_scaledTextSize) {
				float size = a.getDimension(attr, 0f);
				// getDimension returns resource pixels; these are converted to scaled units, and
				// setScaledTextSize converts them back to screen pixels.
				setScaledTextSize(scaleUtils.sizeResPxToScaled(size));
			}
			else if (attr == R.styleable.ScaledButton_scaledBackground) {
				Drawable background = scaleUtils.getScaledDrawable(
						a.getResourceId(attr, 0));
				setBackground(background);
			}
			else if (attr == R.styleable.ScaledButton_drawableLeftScaledHeight) {
				// The indexes 0 to 3 follow the left, top, right, bottom order of
				// getCompoundDrawables.
				setDrawableScaledHeight(0, a.getDimension(attr, 0f));
			}
			else if (attr == R.styleable.ScaledButton_drawableTopScaledHeight) {
				setDrawableScaledHeight(1, a.getDimension(attr, 0f));
			}
			else if (attr == R.styleable.ScaledButton_drawableRightScaledHeight) {
				setDrawableScaledHeight(2, a.getDimension(attr, 0f));
			}
			else if (attr == R.styleable.ScaledButton_drawableBottomScaledHeight) {
				setDrawableScaledHeight(3, a.getDimension(attr, 0f));
			}
		}
		a.recycle();
		scaleUtils.initScaledPadding(this, "ScaledButton", attrs);
		scaleUtils.initScaledMinSize(this, "ScaledButton", attrs);
	}

	/**
	 * Keeps the aspect ratio: a 48 by 24 drawable scaled to a 12 px height gets a width of 24.
	 * Returns early on a missing drawable or a zero intrinsic size, which would otherwise divide
	 * by zero.
	 */
	private void setDrawableScaledHeight(int index, float heightResPx) {
		if (getCompoundDrawables() == null) return;
		if (index >= getCompoundDrawables().length) return;
		Drawable drawable = getCompoundDrawables()[index];
		if (drawable == null) return;
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
		if (intrinsicWidth == 0 || intrinsicHeight == 0) return;
		float height = scaleUtils.sizeResPxToScreenPx(heightResPx);
		int width = Math.round(((float)intrinsicWidth) * height /
				((float)intrinsicHeight));
		drawable.setBounds(0, 0, width, Math.round(height));
	}

	public float getScaledTextSize() {
		return scaleUtils.sizePxToScaled(getTextSize());
	}

	/**
	 * Uses pixel units so the converted size is not scaled again as sp.
	 */
	public void setScaledTextSize(float scaledSizePx) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleUtils.sizeScaledToPx(
				scaledSizePx));
	}
}
