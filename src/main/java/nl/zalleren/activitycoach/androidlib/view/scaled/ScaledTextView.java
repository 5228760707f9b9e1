/*
 * Text view whose text size and padding are given in scaled units, converted to pixels through
 * ScaledViewUtils. The scaledTextSize attribute is read as a resource dimension, turned back into
 * scaled units and then set through setScaledTextSize.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Represents a text view that can be scaled.
 */
public class ScaledTextView extends AppCompatTextView {
	private ScaledViewUtils scaleUtils;

	public ScaledTextView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Before we do ANY scaled layout, make sure to initialize the view helper class
		scaleUtils = new ScaledViewUtils(context);

		if (attrs == null) {
			return;
		}
		
		TypedArray ta = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ScaledTextView, 0, 0);

		int c = ta.getIndexCount();
		for (int i = 0; i < c; ++i) {
			int attribute = ta.getIndex(i);
			if (attribute == R.styleable.ScaledTextView_scaledTextSize) {
				float textSize = ta.getDimension(attribute, 0);
				// The value is converted from resource pixels to scaled units, and
				// setScaledTextSize then converts it back to pixels for this view.
				setScaledTextSize(scaleUtils.sizeResPxToScaled(textSize));
			}
		}

		ta.recycle();

		// Scale padding
		scaleUtils.initScaledPadding(this, "ScaledTextView", attrs);

		// Scale minimum sizes
		scaleUtils.initScaledMinSize(this, "ScaledButton", attrs);
	}

	public float getScaledTextSize() {
		// Converts the pixel size from TextView back to scaled units, the reverse of
		// setScaledTextSize.
		return scaleUtils.sizePxToScaled(getTextSize());
	}

	public void setScaledTextSize(float textSize) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleUtils.sizeScaledToPx(textSize));
	}
}
