/*
 * A WebView that asks its ancestors not to intercept touches, so that an enclosing scrolling
 * container does not take over gestures that start inside it.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class ScrollChildWebView extends WebView {
	public ScrollChildWebView(Context context) {
		super(context);
	}

	public ScrollChildWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollChildWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Called on every touch event, not just the first one, so that the request still holds for
		// the whole gesture.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}
}
