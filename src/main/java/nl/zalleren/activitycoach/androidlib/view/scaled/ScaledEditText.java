/*
 * An EditText whose text size and background come in scaled units and are turned into pixels
 * through ScaledViewUtils. Every constructor runs init, which reads the scaled attributes from XML
 * and then applies scaled padding.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatEditText;

import nl.zalleren.activitycoach.androidlib.R;

public class ScaledEditText extends AppCompatEditText {
	private ScaledViewUtils scaleUtils;

	public ScaledEditText(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledEditText(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * scaleUtils is created before the null-attrs return so the text size getter and setter also
	 * work for views built in code.
	 */
	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);

		if (attrs == null)
			return;
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledEditText, 0, 0);
		for (int i = 0; i < array.getIndexCount(); i++) {
			int index = array.getIndex(i);
			if (index == R.styleable.ScaledEditText_scaledTextSize) {
				// The dimension is read in resource pixels and converted to scaled units, and
				// setScaledTextSize then turns it into screen pixels.
				float size = array.getDimension(index, 0);
				setScaledTextSize(scaleUtils.sizeResPxToScaled(size));
			} else if (index == R.styleable.ScaledEditText_scaledBackground) {
				int backgroundId = array.getResourceId(index, 0);
				setBackground(scaleUtils.getScaledDrawable(backgroundId));
			}
		}
		array.recycle();
		scaleUtils.initScaledPadding(this, "ScaledEditText", attrs);
	}

	public float getScaledTextSize() {
		return scaleUtils.sizePxToScaled(getTextSize());
	}

	public void setScaledTextSize(float sizeScaled) {
		// COMPLEX_UNIT_PX makes the already converted pixel value apply as is, with no further
		// density scaling.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleUtils.sizeScaledToPx(sizeScaled));
	}
}
