package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatToggleButton;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * AppCompatToggleButton view that scales its size relative to screen size. It
 * also reads the attributes <code>scaledTextSize</code> and
 * <code>scaledBackground</code>, which are scaled to the screen.
 *
 * <p>Default padding is scaled to the screen when this button is created, but
 * padding can be set by the user using {@link #setPadding(int, int, int, int)},
 * {@link #setPaddingRelative(int, int, int, int)}, etc.
 *
 * <p>As with {@link ScaledButton}, make sure the background drawable is scaled
 * for common screen sizes (e.g. 9-patch or vector drawable).
 */
public class ScaledToggleButton extends AppCompatToggleButton {
	private ScaledViewUtils scaleUtils;

	public ScaledToggleButton(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledToggleButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * scaleUtils is created before the null check so the scaled size getters and setters also work
	 * for views built in code.
	 */
	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		if (attrs == null) return;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledToggleButton, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attrIndex = a.getIndex(i);
			// A dimension such as "16dp" is read as 16 scaled units. For example, on a screen 720
			// dp wide it becomes 32 dp.
			if (attrIndex == R.styleable.ScaledToggleButton_scaledTextSize) {
				float textSize = a.getDimension(attrIndex, 0);
				setScaledTextSize(scaleUtils.sizeResPxToScaled(textSize));
			} else if (attrIndex ==
					R.styleable.ScaledToggleButton_scaledBackground) {
				// Replaces any android:background. A missing or unparsable resource throws a
				// RuntimeException from the constructor.
				setBackground(scaleUtils.getScaledDrawable(
						a.getResourceId(attrIndex, 0)));
			}
		}
		a.recycle();
		// Padding and minimum size are applied after the loop, so scaled padding wins over padding
		// set from XML.
		scaleUtils.initScaledPadding(this, "ScaledToggleButton", attrs);
		scaleUtils.initScaledMinSize(this, "ScaledToggleButton", attrs);
	}

	/**
	 * Returns the scaled text size (standard normalized screen dp; see
	 * {@link ScaledViewUtils#NORM_SCREEN_WIDTH}).
	 *
	 * @return the scaled text size
	 */
	public float getScaledTextSize() {
		return scaleUtils.sizePxToScaled(getTextSize());
	}

	/**
	 * Sets the text size to the specified scaled (pixel-independent) value.
	 *
	 * @param size the scaled text size (normalized screen dp; see {@link
	 *             ScaledViewUtils#NORM_SCREEN_WIDTH})
	 */
	public void setScaledTextSize(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				scaleUtils.sizeScaledToPx(size));
	}
}
