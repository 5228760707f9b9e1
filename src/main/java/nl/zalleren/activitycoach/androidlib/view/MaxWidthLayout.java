package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A layout that centers its children horizontally and limits their width to a maximum width.
 * All children are placed at the top of the layout.
 *
 * <p>The following XML attributes are supported by this class:</p>
 *
 * <ol>
 * <li><strong>minMargin:</strong> The margin at the left and right of the children that is at
 * least preserved. By default 0, i.e. if no margin is specified the children can take the entire
 * horizontal space.</li>
 * <li><strong>maxWidth:</strong> The maximum width for the child views. The layout itself can
 * still be wider.</li>
 * </ol>
 *
 * <p>Note that this layout does not support padding.</p>
 */
public class MaxWidthLayout extends ViewGroup {

    private int minMargin = 0;
    /**
     * Null means the child width is unlimited.
     */
    private Integer maxWidth = null;

    public MaxWidthLayout(Context context) {
        super(context);
        init(context, null);
    }

    public MaxWidthLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxWidthLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(
                    attrs, R.styleable.MaxWidthLayout, 0, 0);
            // Only attributes present in XML are visited, so an unset maxWidth stays null rather
            // than becoming 0.
            for (int i = 0; i < a.getIndexCount(); i++) {
                int index = a.getIndex(i);
                if (index == R.styleable.MaxWidthLayout_minMargin) {
                    minMargin = a.getDimensionPixelSize(index, 0);
                } else if (index == R.styleable.MaxWidthLayout_maxWidth) {
                    maxWidth = a.getDimensionPixelSize(index, 0);
                }
            }
            a.recycle();
        }
    }

    /**
     * Returns the minimum margin. The default is 0.
     *
     * @return the minimum margin
     */
    public int getMinMargin() {
        return minMargin;
    }

    /**
     * Sets the minimum margin. The default is 0.
     *
     * @param minMargin the minimum margin in pixels
     */
    public void setMinMargin(int minMargin) {
        this.minMargin = minMargin;
    }

    /**
     * Returns the maximum width, or null if this is not set.
     *
     * @return the maximum width in pixels, or null if it is not set
     */
    public Integer getMaxWidth() {
        return maxWidth;
    }

    /**
     * Sets the maximum width. Specify null to let the width of the children be unlimited.
     *
     * @param maxWidth the maximum width in pixels, or null to make it unlimited
     */
    public void setMaxWidth(Integer maxWidth) {
        this.maxWidth = maxWidth;
    }

    /**
     * Two passes. Children are first measured without constraints to find the preferred width,
     * then measured again at the final column width to get their heights.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // See how wide we would want our children to be based on just their own width
        int prefChildWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewUtils.measureView(child, null, null);
            if (child.getMeasuredWidth() > prefChildWidth) {
                prefChildWidth = child.getMeasuredWidth();
            }
        }
        if (maxWidth != null && prefChildWidth > maxWidth) prefChildWidth = maxWidth;
        // Example: children preferring 500 px with maxWidth 400 and minMargin 16 make this layout
        // want 432 px.
        int childWidth = prefChildWidth + minMargin * 2;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width;
        // UNSPECIFIED, or AT_MOST with enough room, takes the wanted width. EXACTLY, or a tighter
        // AT_MOST, takes the spec size.
        if (widthMode == MeasureSpec.UNSPECIFIED) {
            width = childWidth;
        } else if (widthMode == MeasureSpec.AT_MOST && childWidth < widthSize) {
            width = childWidth;
        } else {
            width = widthSize;
        }

        // Recomputed from the final width. It is non-positive when the margins use up the width;
        // children are then not measured and the height is 0.
        childWidth = width - minMargin * 2;
        if (maxWidth != null && childWidth > maxWidth) childWidth = maxWidth;
        int childHeight = 0;
        if (childWidth > 0) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                ViewUtils.measureView(child, childWidth, null);
                if (child.getMeasuredHeight() > childHeight) {
                    childHeight = child.getMeasuredHeight();
                }
            }
        }
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height;
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = childHeight;
        } else if (heightMode == MeasureSpec.AT_MOST && childHeight < heightSize) {
            height = childHeight;
        } else {
            height = heightSize;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the same column width as onMeasure. Example: width 1000, minMargin 16 and maxWidth
        // 400 give a 400 px column at left 300.
        int childWidth = getWidth() - minMargin*2;
        if (maxWidth != null && childWidth > maxWidth) childWidth = maxWidth;
        int left = (getWidth() - childWidth)/2;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int measuredWidth = 0, measuredHeight = 0;
            // With no room for a column, children are laid out with zero size.
            if (childWidth > 0) {
                ViewUtils.measureView(child, childWidth, getHeight());
                measuredWidth = child.getMeasuredWidth();
                measuredHeight = child.getMeasuredHeight();
            }
            // A child narrower than the column is centered in it. Every child starts at top 0.
            int childLeft = left + (childWidth-measuredWidth)/2;
            child.layout(childLeft, 0, childLeft + measuredWidth, measuredHeight);
        }
    }
}
