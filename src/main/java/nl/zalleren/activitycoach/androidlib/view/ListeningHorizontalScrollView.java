/*
 * Horizontal scroll view that reports each change of scroll position to one optional listener,
 * passing only the new and old horizontal offsets.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ListeningHorizontalScrollView extends HorizontalScrollView {
    /**
     * Single listener; while null, changes are not reported.
     */
    private OnHorizontalScrollChangeListener onHorizontalScrollChangeListener =
            null;

    public ListeningHorizontalScrollView(Context context) {
        super(context);
    }

    public ListeningHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListeningHorizontalScrollView(Context context, AttributeSet attrs,
                                         int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnHorizontalScrollChangeListener(
            OnHorizontalScrollChangeListener listener) {
        // Replaces any earlier listener; passing null stops notifications.
        onHorizontalScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass runs first, then the listener gets l and oldl; the vertical offsets t and
        // oldt are not passed on.
        super.onScrollChanged(l, t, oldl, oldt);
        if (onHorizontalScrollChangeListener != null) {
            onHorizontalScrollChangeListener.onScrollChange(this, l, oldl);
        }
    }

    public interface OnHorizontalScrollChangeListener {
        void onScrollChange(ListeningHorizontalScrollView view, int scrollX,
                            int oldScrollX);
    }
}
