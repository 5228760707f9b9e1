package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * This ImageView scales resources, such as padding, minimum size and backgrounds, to match the
 * screen density, using {@link ScaledViewUtils}. Its content is not scaled.
 *
 * <p>XML Attributes:</p>
 *
 * <p>All attributes of {@link androidx.appcompat.widget.AppCompatImageView}, plus:</p>
 *
 * <ul>
 *     <li><b>scaledBackground</b> - Reference to an image resource that is scaled and set as
 *     the background of this view.</li>
 *     <li>The scaled padding and minimum size attributes that are read by
 *     {@link ScaledViewUtils}.</li>
 * </ul>
 */
public class ScaledImageView extends AppCompatImageView {
	public ScaledImageView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		ScaledViewUtils scaleUtils = new ScaledViewUtils(context);

		if (attrs == null) return;

		// Check XML for ScaledImageView attributes
		TypedArray arr = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledImageView, 0, 0);
		for (int i=0; i<arr.getIndexCount(); i++) {
			int attr = arr.getIndex(i);
			if (attr == R.styleable.ScaledImageView_scaledBackground) {
				// This runs after the superclass constructor, so it replaces any
				// android:background set in XML.
				setBackground(scaleUtils.getScaledDrawable(arr.getResourceId(attr, 0)));
			}
		}
		arr.recycle();

		// This runs after the background is set, because a background drawable that has padding
		// replaces the view's padding.
		scaleUtils.initScaledPadding(this, "ScaledImageView", attrs);
		scaleUtils.initScaledMinSize(this, "ScaledImageView", attrs);
	}
}
