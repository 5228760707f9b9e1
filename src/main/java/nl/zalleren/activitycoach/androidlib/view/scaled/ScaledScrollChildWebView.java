/*
 * A ScrollChildWebView whose default font size comes from an optional scaledTextSize layout
 * attribute. The attribute is read as a pixel dimension and converted with ScaledViewUtils. The
 * result is passed to the WebView settings in density-independent units. Without attributes, or
 * without that attribute, the WebView default font size stays unchanged.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ScrollChildWebView;

/**
 * A web view (see {@link ScrollChildWebView}) that scales its default font size
 * based on the screen size and density.
 */
public class ScaledScrollChildWebView extends ScrollChildWebView {
	private ScaledViewUtils scaleUtils;

	public ScaledScrollChildWebView(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledScrollChildWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledScrollChildWebView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);

		if (attrs == null)
			return;

		// Only scaledTextSize is read; getDimension returns it already converted to pixels.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ScaledScrollChildWebView, 0, 0);
		for (int i=0; i<a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledScrollChildWebView_scaledTextSize) {
				float scaledTextSize = a.getDimension(attr, 0f);
				setScaledTextSize(scaledTextSize);
			}
		}
		a.recycle();
	}

	private void setScaledTextSize(float scaledTextSize) {
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();
		// The scaled pixel size is divided by density and rounded, because WebView font sizes are
		// not in screen pixels; for example 48 px at density 3 gives 16.
		int resTextSize = Math.round(scaleUtils.sizeResPxToScreenPx(
				scaledTextSize)/metrics.density);
		getSettings().setDefaultFontSize(resTextSize);
	}
}
