/*
 * A FrameLayout whose padding, minimum size and background are converted through ScaledViewUtils,
 * and which measures and places its children itself. init scales the padding already read from XML
 * and loads scaledBackground. onMeasure finds the width from the widest child and the height from
 * the tallest child at that width, then measures each child against the inner area minus its
 * margins. onLayout places each child that is not GONE by its gravity inside the padding and its
 * margins.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Implementation of {@link FrameLayout} with scale functionality. The
 * background can be set with the attribute scaledBackground.
 */
public class ScaledFrameLayout extends FrameLayout {
	private ScaledViewUtils scaleUtils;
	/**
	 * Reused by onLayout: the area inside the padding, that area minus one child's margins, and
	 * that child's placed bounds.
	 */
	private final Rect layoutContainer = new Rect();
	private final Rect gravityContainer = new Rect();
	private final Rect gravityOutRect = new Rect();

	public ScaledFrameLayout(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledFrameLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		scaleUtils = new ScaledViewUtils(context);
		initPadding();
		if (attrs == null) return;

		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledFrameLayout, 0, 0);

		for (int i = 0; i < a.getIndexCount(); i++) {
			int attr = a.getIndex(i);
			if (attr == R.styleable.ScaledFrameLayout_scaledBackground) {
				int resourceId = a.getResourceId(attr, 0);
				setBackground(scaleUtils.getScaledDrawable(resourceId));
			}
		}
		a.recycle();
	}

	/**
	 * Treats the padding as resource pixels and replaces it with rounded screen pixels; a second
	 * run would convert values that are already converted.
	 */
	private void initPadding() {
		super.setPadding(
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingLeft())),
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingTop())),
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingRight())),
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingBottom())));
	}

	/**
	 * Children that are GONE are skipped in every pass and take no space.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		boolean forceMeasure = false;
		int width = 0;

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		if (widthMode != MeasureSpec.EXACTLY) {
			// Width isn't set, determine size based on children
			for (int childIndex = 0; childIndex < getChildCount();
					childIndex++) {
				View child = getChildAt(childIndex);
				if (child.getVisibility() == GONE) continue;

				// Each child is measured freely, and its width plus margins is compared: widths
				// 120 and 180 with margins of 10 and 10 give 200, and padding of 16 and 16 makes
				// 232.
				scaleUtils.measureView(child, null, null,
						null, null, false);
				int measuredWidth =
						scaleUtils.getMeasuredWidthWithMargin(child);
				if (measuredWidth > width) width = measuredWidth;
			}

			width += horizontalPadding;

			if (widthMode == MeasureSpec.UNSPECIFIED ||
					(widthMode == MeasureSpec.AT_MOST &&
					width < widthSize)) {
				widthSize = width;
			}

			forceMeasure = true;
		}

		// The minimum width is also read as resource pixels and applied after the spec, so it can
		// raise the size above an EXACTLY or AT_MOST limit.
		int minWidth =
				Math.round(scaleUtils.sizeResPxToScreenPx(getMinimumWidth()));
		if (widthSize < minWidth) {
			widthSize = minWidth;
		}

		int childWidth = widthSize - horizontalPadding;

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int verticalPadding = getPaddingTop() + getPaddingBottom();
		boolean childHeightSpecified = false;
		if (heightMode != MeasureSpec.EXACTLY) {
			// Height isn't set, determine size based on children
			int height = 0;
			for (int childIndex = 0; childIndex < getChildCount();
					childIndex++) {
				View child = getChildAt(childIndex);
				if (child.getVisibility() == GONE) continue;

				// The height pass measures each child at the inner width minus that child's own
				// left and right margins.
				int useWidth = childWidth;
				useWidth -= scaleUtils.getMarginLeft(child);
				useWidth -= scaleUtils.getMarginRight(child);
				scaleUtils.measureView(child, useWidth, null, null, null,
						forceMeasure);
				int measuredHeight =
						scaleUtils.getMeasuredHeightWithMargin(child);
				if (measuredHeight > height) height = measuredHeight;
			}

			height += verticalPadding;
			if (heightMode == MeasureSpec.UNSPECIFIED ||
					(heightMode == MeasureSpec.AT_MOST &&
					height < heightSize)) {
				heightSize = height;
			}

			forceMeasure = true;
			childHeightSpecified = true;
		}

		int minHeight =
				Math.round(scaleUtils.sizeResPxToScreenPx(getMinimumHeight()));
		if (heightSize < minHeight) {
			heightSize = minHeight;
		}

		int childHeight = heightSize - verticalPadding;
		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);
			if (child.getVisibility() == GONE) continue;

			int useHeight = childHeight;
			useHeight -= scaleUtils.getMarginTop(child);
			useHeight -= scaleUtils.getMarginBottom(child);

			// When the height came from the children, the last pass keeps each child's
			// just-measured width and adds its available height; otherwise it passes the available
			// width and height, both minus margins.
			if (childHeightSpecified) {
				scaleUtils.measureView(child, null, useHeight,
						child.getMeasuredWidth(), null, forceMeasure);
			} else {
				int useWidth = childWidth - scaleUtils.getMarginLeft(child) -
						scaleUtils.getMarginRight(child);
				scaleUtils.measureView(child, useWidth, useHeight, null, null,
						forceMeasure);
			}
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		layoutContainer.left = getPaddingLeft();
		layoutContainer.top = getPaddingTop();
		layoutContainer.right = getWidth() - getPaddingRight();
		layoutContainer.bottom = getHeight() - getPaddingBottom();

		for (int childIndex = 0; childIndex < getChildCount(); childIndex++) {
			View child = getChildAt(childIndex);

			if (child.getVisibility() == GONE) {
				continue;
			}

			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();

			gravityContainer.left = layoutContainer.left +
					scaleUtils.getMarginLeft(child);
			gravityContainer.top = layoutContainer.top +
					scaleUtils.getMarginTop(child);
			gravityContainer.right = layoutContainer.right -
					scaleUtils.getMarginRight(child);
			gravityContainer.bottom = layoutContainer.bottom -
					scaleUtils.getMarginBottom(child);

			int gravity = getGravity(child);
			// Places the measured size inside the margin box: CENTER in a box from 0 to 300 with a
			// width of 100 gives 100 to 200.
			Gravity.apply(gravity, width, height, gravityContainer,
					gravityOutRect);

			child.layout(gravityOutRect.left, gravityOutRect.top,
					gravityOutRect.right, gravityOutRect.bottom);
		}
	}

	/**
	 * Falls back to start and top for foreign layout params, and for -1, the value
	 * FrameLayout.LayoutParams uses when no gravity is set.
	 */
	private int getGravity(View child) {
		if (!(child.getLayoutParams() instanceof LayoutParams)) {
			return Gravity.START | Gravity.TOP;
		}
		LayoutParams params = (LayoutParams)child.getLayoutParams();
		if (params.gravity == -1) {
			return Gravity.START | Gravity.TOP;
		} else {
			return params.gravity;
		}
	}
}
