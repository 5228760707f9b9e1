/*
 * Extends ListView so a scaledDividerHeight attribute, read as a pixel dimension, is passed
 * through sizeResPxToScreenPx, rounded and applied as the divider height. Without attributes the
 * list keeps plain ListView behaviour.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListView;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A ListView that layout is scaled based on the device resolution and density.
 * The following layout features are scaled:
 *
 * - {@code scaledDividerHeight}
 */
public class ScaledListView extends ListView {
	public ScaledListView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledListView(Context context, AttributeSet attrs,
                          int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * The helper is built only when attributes exist. The loop visits only attributes that have a
	 * value, so without scaledDividerHeight the inherited divider height is left as it is.
	 */
	private void init(Context context, AttributeSet attrs) {
		if (attrs == null) return;

		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(context);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.ScaledListView, 0, 0);
		for (int i=0; i<typedArray.getIndexCount(); i++) {
			int attr = typedArray.getIndex(i);
			if (attr == R.styleable.ScaledListView_scaledDividerHeight) {
				float dividerHeight = typedArray.getDimension(attr, 0);
				int scaledDividerHeight = Math.round(scaledViewUtils
						.sizeResPxToScreenPx(dividerHeight));
				setDividerHeight(scaledDividerHeight);
			}
		}
		typedArray.recycle();
	}
}
