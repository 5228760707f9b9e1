/*
 * Sizes itself to a fixed width-to-height ratio and lays out its first child inside its padding.
 * onMeasure settles the width from the spec, using the child's natural width when the spec is not
 * exact. It then derives the height from width * contentHeight / contentWidth and measures the
 * child into the remaining inner box. onLayout places the child at the top-left padding corner.
 * The ratio comes from the contentWidth and contentHeight XML attributes or setters, and both
 * default to 1.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class AspectRatioContainer extends ViewGroup {
	private ScaledViewUtils scaleUtils;
	// Note: must be in xml namespace http://schemas.android.com/apk/res-auto
	private float contentWidth = 1.0f;
	private float contentHeight = 1.0f;

	public AspectRatioContainer(Context context) {
		super(context);
		init(context, null);
	}

	public AspectRatioContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AspectRatioContainer(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}
	
	/**
	 * ScaledViewUtils is created even without attributes, because onMeasure measures the child
	 * with it.
	 */
	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		if (attrs == null) {
			return;
		}
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.AspectRatioContainer, 0, 0);
		// Only attributes actually set in XML are visited. The current field value serves as each
		// default.
		for (int i=0; i<a.getIndexCount(); i++) {
			int attrIndex = a.getIndex(i);
			if (attrIndex == R.styleable.AspectRatioContainer_contentWidth) {
				setContentWidth(a.getFloat(attrIndex, contentWidth));
			} else if (attrIndex ==
					R.styleable.AspectRatioContainer_contentHeight) {
				setContentHeight(a.getFloat(attrIndex, contentHeight));
			}
		}
		a.recycle();
	}

	public float getContentWidth() {
		return contentWidth;
	}

	public void setContentWidth(float contentWidth) {
		this.contentWidth = contentWidth;
	}

	public float getContentHeight() {
		return contentHeight;
	}

	public void setContentHeight(float contentHeight) {
		this.contentHeight = contentHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		View child = (getChildCount() != 0 ? getChildAt(0) : null);

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int idealWidth = getPaddingLeft() + getPaddingRight();
		// The child's natural width is needed only when the spec does not fix the width.
		if (child != null && widthMode != MeasureSpec.EXACTLY) {
			scaleUtils.measureView(child, null, null, null, null, false);
			idealWidth += child.getMeasuredWidth();
		}

		// UNSPECIFIED takes the ideal width, and AT_MOST takes it only when it is below the limit.
		// EXACTLY keeps the given size.
		if (widthMode == MeasureSpec.UNSPECIFIED || (widthMode ==
				MeasureSpec.AT_MOST && idealWidth < width)) {
			width = idealWidth;
		}

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The ratio is applied to the full width including horizontal padding, and vertical
		// padding is added on top. Example: width 300, no padding and content 4 by 3 give
		// round(300 * 3 / 4) = 225.
		int idealHeight = getPaddingTop() + getPaddingBottom() +
				Math.round(width * contentHeight / contentWidth);
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				(heightMode == MeasureSpec.AT_MOST && idealHeight < height)) {
			height = idealHeight;
		}

		// The child gets the inner box, clamped at 0 when the padding exceeds the size. The child
		// keeps the ratio only if the height spec allowed idealHeight.
		int childWidth = Math.max(0, width - getPaddingLeft() -
				getPaddingRight());
		int childHeight = Math.max(0, height - getPaddingTop() -
				getPaddingBottom());
		if (child != null) {
			scaleUtils.measureView(child, null, null, childWidth, childHeight,
					false);
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (getChildCount() == 0) {
			return;
		}
		View child = getChildAt(0);
		int x = getPaddingLeft();
		int y = getPaddingTop();
		child.layout(x, y, x + child.getMeasuredWidth(), y +
				child.getMeasuredHeight());
	}
}
