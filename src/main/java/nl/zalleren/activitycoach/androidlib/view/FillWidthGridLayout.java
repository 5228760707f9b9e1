package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A container view which lays out its children in a grid that fills the
 * available width. The difference with other grid layouts is that this
 * layout uses the set column count to divide the available width in
 * columns and then each child view is placed in its grid cell, possibly
 * with additional margin for centering. This ensures that each child
 * occupies the same horizontal sections, which makes it different from
 * Android's GridLayout which makes each column as small as needed.
 *
 * The layout can be configured in XML with the attributes columnCount and
 * rowWeights (see methods for supported properties).
 */
public class FillWidthGridLayout extends ViewGroup {
    private Integer columnCount = null;
    private int[] rowWeights = null;
    /**
     * Per-row maximum child height, margins included. onLayout and onMeasure keep separate lists,
     * each cleared and refilled per pass.
     */
    private final List<Integer> onLayoutRowHeights = new ArrayList<>();
    private final List<Integer> onMeasureRowHeights = new ArrayList<>();

    public FillWidthGridLayout(Context context) {
        super(context);
        init(context, null);
    }

    public FillWidthGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public FillWidthGridLayout(Context context, AttributeSet attrs,
                               int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                    R.styleable.FillWidthGridLayout, 0, 0);

            // Load the column count property if it was set
            if (a.hasValue(
                    R.styleable.FillWidthGridLayout_android_columnCount)) {
                // A value of 0 or less is later treated as one column.
                columnCount = a.getInt(
                        R.styleable.FillWidthGridLayout_android_columnCount, 0);
            }

            // Load the row weights property if it was set
            if (a.hasValue(R.styleable.FillWidthGridLayout_rowWeights)) {
                String str =
                        a.getString(R.styleable.FillWidthGridLayout_rowWeights);
                rowWeights = parseRowWeightsAttribute(str);
            }
            a.recycle();
        }
    }

    private int[] parseRowWeightsAttribute(String str) {
        str = str.trim();
        if (str.length() == 0) return null;
        // Space-separated integers, e.g. "1 2  3" gives [1, 2, 3]. A non-integer item throws
        // NumberFormatException, and a blank string means no weights.
        String[] items = str.split("\\s+");
        int[] weights = new int[items.length];
        for (int i = 0; i < weights.length; i++) {
            weights[i] = Integer.parseInt(items[i]);
        }
        return weights;
    }

    /**
     * Returns the number of columns to use, or null if this hasn't been set.
     * A null value means that the column count is determined automatically
     * by the number of children in the layout.
     */
    public Integer getColumnCount() {
        return columnCount;
    }

    /**
     * Sets the number of columns to use. Set to null to use a number of
     * columns equal to the number of children.
     * @param columnCount the number of columns, or null to determine it
     * automatically
     */
    public void setColumnCount(Integer columnCount) {
        this.columnCount = columnCount;
        requestLayout();
    }

    /**
     * Returns an array with weights to apply to each row, or null if not set.
     */
    public int[] getRowWeights() {
        return rowWeights;
    }

    /**
     * Sets an array with weights to apply to each row. Can be null for no
     * weights. For each row, the computed height will be computed based on the
     * views inside that row. Then all weights are applied to all rows to
     * scale them to the same "height units". Then the row biggest as result
     * of applying the weights sets the factor for all other rows. For example:
     * row 1 height=100; row 2 height=200; weights=[1, 2] result: row
     * 1 height=100, row 2 height=200. row 1 height=100; row 2 height=50;
     * weights=[1, 2] result: row 1 height=100, row 2 height=200. Weights
     * beyond the number of rows are ignored, and rows with a weight of zero
     * or less keep their computed height.
     * @param rowWeights the array with weights, or null for no weights
     */
    public void setRowWeights(int[] rowWeights) {
        this.rowWeights = rowWeights;
        requestLayout();
    }

    /**
     * Rows are recomputed from the actual width, which can differ from the width assumed in
     * onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Determine the number of columns, this is used to loop through the
        // grid
        int colCount = getChildCount();
        if (columnCount != null) {
            colCount = columnCount;
        }
        // Use at least one column to avoid a division by zero
        if (colCount < 1) colCount = 1;

        // Compute the width of columns
        onLayoutRowHeights.clear();
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        // Integer division, used only to measure. Cell bounds below share out the remainder: a
        // width of 100 with 3 columns gives cells 0–33, 33–66 and 66–100, so the last cell is 34
        // wide.
        int colWidth = availableWidth / colCount;

        // Compute which vertical space each row needs
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            int childWidth = colWidth - ViewUtils.getMarginLeft(childView) -
                    ViewUtils.getMarginRight(childView);
            // Margins wider than the column would otherwise give a negative width.
            if (childWidth < 0) childWidth = 0;
            ViewUtils.measureView(childView, childWidth, null);
            int childHeight = ViewUtils.getMeasuredHeightWithMargin(childView);
            // Row-major order. With 7 children and 3 columns, child 6 lands in row 2, column 0,
            // alone in that row.
            int row = i / colCount;
            updateRowHeights(onLayoutRowHeights, row, childHeight);
        }
        processRowHeightWeights(onLayoutRowHeights);

        // Layout all children
        int vertialPos = getPaddingTop();
        // Rows exist only for indexes that have children, so the last row may be partly filled.
        for (int row = 0; row < onLayoutRowHeights.size(); row++) {
            int rowStartIndex = row * colCount;
            int rowEndIndex = Math.min(getChildCount(), rowStartIndex +
                    colCount);
            int rowHeight = onLayoutRowHeights.get(row);

            // Layout all columns in this row
            for (int i = rowStartIndex; i < rowEndIndex; i++) {
                int col = i % colCount;
                View childView = getChildAt(i);

                // Compute the left and right positions of the cell
                int colLeft = getPaddingLeft() + col * availableWidth / colCount;
                int colRight = getPaddingLeft() + (col + 1) * availableWidth /
                        colCount;

                // Compute the left and top position of the view
                int left = colLeft + ViewUtils.getMarginLeft(childView);
                int top = vertialPos + ViewUtils.getMarginTop(childView);

                // Determine the width and height the view can occupy within
                // the cell
                int width = colRight - colLeft -
                        ViewUtils.getMarginLeft(childView) -
                        ViewUtils.getMarginRight(childView);
                int height = rowHeight - ViewUtils.getMarginTop(childView) -
                        ViewUtils.getMarginBottom(childView);

                // Measure the view as needed to place at the layout position.
                // Normally, onLayout() would not call measure() on views,
                // only onMeasure(). But there's no layout() function (like
                // measure()) for a view group to layout a child with a given
                // size. We need this in the grid layout because the rows
                // heights aren't known until onLayout().
                ViewUtils.measureView(childView, width, height);

                // Center the child horizontally and vertically (using the
                // layout position computed above)
                int childWidth = childView.getMeasuredWidth();
                int childHeight = childView.getMeasuredHeight();
                // A child larger than its cell gets a negative offset and overflows evenly on both
                // sides.
                left += (width - childWidth) / 2;
                top += (height - childHeight) / 2;

                // Do the actual layout
                childView.layout(left, top, left + childWidth,
                        top + childHeight);
            }

            // Increment the vertical layout position to go to the next row
            vertialPos += rowHeight;
        }
    }

    /**
     * Wants enough width for every column to hold the widest child. For example, padding 10+10,
     * widest child 50 and 3 columns need 170.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure each child with UNSPECIFIED width and height and get the
        // maximum width needed by a child.
        Integer maxChildWidth = null;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            ViewUtils.measureView(childView, null, null);
            int childWidth = ViewUtils.getMeasuredWidthWithMargin(childView);
            if (maxChildWidth == null || childWidth > maxChildWidth) {
                maxChildWidth = childWidth;
            }
        }
        if (maxChildWidth == null) maxChildWidth = 0;

        // Determine the number of columns. This is the column count if it
        // was set, or otherwise the child count.
        int colCount = getChildCount();
        if (columnCount != null) {
            colCount = columnCount;
        }
        // Use at least one column to avoid a division by zero
        if (colCount < 1) colCount = 1;

        // Compute the width we need. This is the padding plus the max child
        // width multiplied by the column count.
        int neededWidth = getPaddingLeft() + getPaddingRight() +
                maxChildWidth * colCount;

        // Compute the available width, determined by the container.
        int containerWidth = MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);

        // Determine which width is the minimum needed to place the children.
        // We need that to compute the width of the columns.
        int minNeededWidth;
        // UNSPECIFIED, or AT_MOST with room to spare, takes the needed width. EXACTLY, or AT_MOST
        // that is too small, takes the container size.
        if (widthMode == MeasureSpec.UNSPECIFIED ||
                widthMode == MeasureSpec.AT_MOST && neededWidth < containerWidth) {
            minNeededWidth = neededWidth;
        } else {
            minNeededWidth = containerWidth;
        }

        // Compute the width of columns
        int availableWidth = minNeededWidth - getPaddingLeft()
                - getPaddingRight();
        int colWidth = availableWidth / colCount;

        // Compute which vertical space each row needs
        onMeasureRowHeights.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            int childWidth = colWidth - ViewUtils.getMarginLeft(childView) -
                    ViewUtils.getMarginRight(childView);
            if (childWidth < 0) childWidth = 0;
            ViewUtils.measureView(childView, childWidth, null);
            int childHeight = ViewUtils.getMeasuredHeightWithMargin(childView);
            int row = i / colCount;
            updateRowHeights(onMeasureRowHeights, row, childHeight);
        }
        // Weights are applied before summing, so the reported height includes the scaled rows.
        processRowHeightWeights(onMeasureRowHeights);

        // Compute the height we need. This is the padding plus the sum of all
        // row heights.
        int neededHeight = getPaddingTop() + getPaddingBottom();
        for (int height : onMeasureRowHeights) {
            neededHeight += height;
        }
        int containerHeight = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // Determine which height is needed for the view.
        int minNeededHeight;
        if (heightMode == MeasureSpec.UNSPECIFIED ||
                heightMode == MeasureSpec.AT_MOST && neededHeight < containerHeight) {
            minNeededHeight = neededHeight;
        } else {
            minNeededHeight = containerHeight;
        }

        // Set the view's measured dimensions
        setMeasuredDimension(minNeededWidth, minNeededHeight);
    }

    /**
     * Expects rows in increasing order with no gaps (row ≤ size). Children are visited by index,
     * which guarantees that.
     */
    private void updateRowHeights(List<Integer> rowHeights, int row,
                                  int childHeight) {
        if (row == rowHeights.size()) {
            rowHeights.add(childHeight);
        } else if (childHeight > rowHeights.get(row)) {
            rowHeights.set(row, childHeight);
        }
    }

    /**
     * The factor is the largest height/weight among rows with a positive weight, and each such row
     * becomes ceil(weight × factor). Heights 100 and 50 with weights [1, 2] give factors 100 and
     * 25, so the result is 100 and 200. If no row has a positive weight, factor stays null, but
     * the second loop then skips every row and never unboxes it.
     */
    private void processRowHeightWeights(List<Integer> rowHeights) {
        if (rowWeights == null || rowWeights.length == 0) return;

        // Find the element with the biggest factor
        Float factor = null;
        for (int i = 0; i < rowHeights.size(); i++) {
            if (i >= rowWeights.length) break;
            int weight = rowWeights[i];
            if (weight <= 0) continue;
            float thisFactor = (float)rowHeights.get(i) / weight;
            if (factor == null || thisFactor > factor) {
                factor = thisFactor;
            }
        }

        // Apply the weights with the factor
        for (int i = 0; i < rowHeights.size(); i++) {
            if (i >= rowWeights.length) break;
            int weight = rowWeights[i];
            if (weight <= 0) continue;
            // Rounds up, e.g. weight 2 with factor 33.4 gives 67.
            rowHeights.set(i, (int)Math.ceil(weight * factor));
        }
    }

    /**
     * Determines whether the given layout parameters from a child view
     * are of the supported type.
     * @param p the layout parameters
     * @return true if the parameters are supported, or false if not
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Children with other param types are converted through
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    /**
     * Generates a set of layout parameters from the given attribute set. The
     * result will be used as layout parameters for a child view.
     * @param attrs the set of attributes
     * @return the layout parameters
     */
    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Generates a set of layout parameters from the given layout parameters
     * object. The result will be used as layout parameters for a child view.
     * The layout parameters will be of the type supported by this view.
     * @param p the layout parameters from a view added to this group
     * @return the supported layout parameters
     */
    @Override
    protected LayoutParams generateLayoutParams(
            ViewGroup.LayoutParams p) {
        // Margins are kept when the source has them. Otherwise the child gets zero margins.
        if (p instanceof ViewGroup.MarginLayoutParams) {
            return new LayoutParams((ViewGroup.MarginLayoutParams)p);
        } else {
            return new LayoutParams(p);
        }
    }

    /**
     * Generates the default layout parameters for a child view.
     * @return the default layout parameters
     */
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
