/*
 * Measures and lays out the children of a LinearLayout in one row or column. Padding, minimum
 * sizes and an optional scaledBackground are converted through a ScaledViewUtils instance created
 * at construction. onMeasure picks a vertical or a horizontal pass. Each pass measures the visible
 * children through scaleUtils, sums their sizes and margins, and resolves its own size against the
 * MeasureSpec and the scaled minimum. It then hands any leftover space to weighted children in
 * order. onLayout places the children one after another, using Gravity.apply or, in a
 * baseline-aligned row, shared baseline lines.
 */
package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A layout manager that arranges all child views horizontally in a row or
 * vertically in a column.
 * 
 * Features:
 * 
 * - Layout scaling.
 * 
 * - Margins.
 * 
 * Limitations compared to standard {@link android.widget.LinearLayout}:
 * 
 * - Adjusting the size of neighbouring views is only supported if the child
 *   views have a layout weight.
 * 
 * - Baseline alignment only works consistently if each view has a baseline
 *   (e.g. TextViews).
 */
public class ScaledLinearLayout extends LinearLayout {
	/**
	 * Scratch rectangles reused by both layout passes so Gravity.apply needs no new Rect per
	 * child. gravityContainer is the slot a child may occupy, and gravityOutRect receives the
	 * bounds Gravity.apply computes.
	 */
	private final Rect gravityContainer = new Rect();
	private final Rect gravityOutRect = new Rect();

	/**
	 * Created first in init, before initPadding reads it. Every size conversion and child
	 * measurement in this class goes through it.
	 */
	private ScaledViewUtils scaleUtils;

	public ScaledLinearLayout(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * Shared by all three constructors. Padding is rescaled even when attrs is null. The attribute
	 * loop only acts on scaledBackground, setting the background to the drawable scaleUtils
	 * returns for that resource id. The TypedArray is recycled once the loop ends.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.scaleUtils = new ScaledViewUtils(context);
		initPadding();
		if (attrs == null) return;

		TypedArray typedArray = context.getTheme().obtainStyledAttributes(
				attrs, R.styleable.ScaledLinearLayout, 0, 0);
		for (int i=0; i<typedArray.getIndexCount(); i++) {
			int attr = typedArray.getIndex(i);
			if (attr == R.styleable.ScaledLinearLayout_scaledBackground) {
				int resid = typedArray.getResourceId(attr, 0);
				setBackground(this.scaleUtils.getScaledDrawable(resid));
			}
		}
		typedArray.recycle();
	}

	/**
	 * Reads the padding the superclass constructor already applied and replaces each side with its
	 * sizeResPxToScreenPx conversion, rounded to whole pixels. This runs only at construction, so
	 * padding set later through setPadding is not passed through this conversion.
	 */
	private void initPadding() {
		super.setPadding(
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingLeft())),
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingTop())),
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingRight())),
				Math.round(scaleUtils.sizeResPxToScreenPx(getPaddingBottom())));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Orientation alone decides which pass runs; both passes end with setMeasuredDimension.
		if (getOrientation() == VERTICAL) {
			onMeasureVertical(widthMeasureSpec, heightMeasureSpec);
		} else {
			onMeasureHorizontal(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Column measurement fixes the width first, either exact or derived from the widest child plus
	 * padding. Children are then measured to that width minus their side margins. The preferred
	 * height is the sum of child heights, vertical margins and padding. Example: padding 10+10 and
	 * two children of 40 and 60 px, each with 5 px top and bottom margins, give 10+100+20+10 =
	 * 140.
	 */
	private void onMeasureVertical(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		boolean widthNotExact = false;
		// widthNotExact is true only when the parent did not fix the width exactly.
		if (widthMode != MeasureSpec.EXACTLY) {
			widthNotExact = true;
			// With AT_MOST or UNSPECIFIED, the width comes from the children's preferred widths;
			// with EXACTLY the spec size is kept.
			widthSize = measureVerticalPreferredWidth(widthMode, widthSize);
		}
		// Detect and set minimum width.
		int minimumWidth = Math.round(scaleUtils
				.sizeResPxToScreenPx(getMinimumWidth()));
		// The minimum is applied after the spec, so it can exceed an EXACTLY or AT_MOST size.
		if (widthSize < minimumWidth) widthSize = minimumWidth;

		// Compute view width (for measurement).
		int viewWidth = widthSize - getPaddingLeft() - getPaddingRight();

		// Measure child views.
		int totalHeight = 0, totalMargins = 0;
		float totalWeight = 0;
		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == GONE) continue;
			// Each child's available width excludes its own left and right margins. The last
			// argument is true only when the width came from measureVerticalPreferredWidth rather
			// than an EXACTLY spec.
			int childWidth = viewWidth - scaleUtils.getMarginLeft(view)
					- scaleUtils.getMarginRight(view);
			scaleUtils.measureView(view, childWidth, null, null, null,
					widthNotExact);
			totalHeight += view.getMeasuredHeight();
			totalMargins += scaleUtils.getMarginTop(view)
					+ scaleUtils.getMarginBottom(view);
			totalWeight += getWeight(view);
		}
		// Detect total height (without expanding weight views).
		int totalPreferredHeight = getPaddingTop()
				+ totalHeight + totalMargins + getPaddingBottom();

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// UNSPECIFIED always takes the preferred height. AT_MOST takes it only when it is below
		// the limit, and EXACTLY keeps the spec size. Example: AT_MOST 500 with a preferred 140
		// gives 140, while AT_MOST 100 stays 100.
		if (heightMode == MeasureSpec.UNSPECIFIED || (
				heightMode == MeasureSpec.AT_MOST &&
				totalPreferredHeight < heightSize))
			heightSize = totalPreferredHeight;

		// Detect and set minimum height.
		int minimumHeight = Math.round(
				scaleUtils.sizeResPxToScreenPx(getMinimumHeight()));
		if (heightSize < minimumHeight) heightSize = minimumHeight;

		// Compute free vertical space.
		int freeSpace = 0;
		// Free space exists only when the resolved height exceeds the preferred height, so weights
		// only ever grow children, never shrink them.
		if (totalPreferredHeight < heightSize)
			freeSpace = heightSize - totalPreferredHeight;

		// Distribute free vertical space over weight views.
		for (int i=0; i<getChildCount() && freeSpace>0; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			float weight = getWeight(child);
			if (weight == 0) continue;
			int childFreeSpace = Math.round(freeSpace * weight / totalWeight);
			// The child keeps its measured width and is remeasured at its measured height plus its
			// share.
			scaleUtils.measureView(child,null, null,
					child.getMeasuredWidth(),
					child.getMeasuredHeight() + childFreeSpace, true);
			totalWeight -= weight;
			freeSpace -= childFreeSpace;
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Measures every visible child without constraints and takes the widest, margins included,
	 * plus horizontal padding. The same UNSPECIFIED/AT_MOST rule used for the height then chooses
	 * between this width and the spec size.
	 */
	private int measureVerticalPreferredWidth(int widthMode, int widthSize) {
		int maxPreferredChildWidth = 0;
		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == GONE) continue;
			// PERFORMANCE: would it be faster to re-use the child width result of
			// this method instead of calculating it all over again in
			// onMeasureVertical()?
			scaleUtils.measureView(view, null, null, null, null,false);
			int previousLinearLayoutChildWidth =
					scaleUtils.getMeasuredWidthWithMargin(view);
			if (previousLinearLayoutChildWidth > maxPreferredChildWidth)
				maxPreferredChildWidth = previousLinearLayoutChildWidth;
		}
		int totalPreferredWidth = getPaddingLeft()
				+ maxPreferredChildWidth + getPaddingRight();
		if (widthMode == MeasureSpec.UNSPECIFIED || (
				widthMode == MeasureSpec.AT_MOST &&
				totalPreferredWidth < widthSize))
			widthSize = totalPreferredWidth;
		return widthSize;
	}

	/**
	 * Row measurement first measures children without constraints and sums their widths and
	 * horizontal margins. It then resolves the width and gives free space to weighted children as
	 * the column pass does. Next it takes the row height from the baselines or the tallest child.
	 * Finally it measures every child again at that height.
	 */
	private void onMeasureHorizontal(int widthMeasureSpec, int heightMeasureSpec) {
		// Measure child views.
		int totalWidth = 0, totalMarginHorz = 0;
		float totalWeight = 0;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			scaleUtils.measureView(child, null, null, null, null,false);
			totalWidth += child.getMeasuredWidth();
			totalMarginHorz += scaleUtils.getMarginLeft(child)
					+ scaleUtils.getMarginRight(child);
			totalWeight += getWeight(child);
		}
		// Detect total width (without expanding weight views).
		int totalPreferredWidth = getPaddingLeft() + totalWidth + totalMarginHorz +
				getPaddingRight();

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED || (
				widthMode == MeasureSpec.AT_MOST &&
				totalPreferredWidth < widthSize))
			widthSize = totalPreferredWidth;

		// Detect and set minimum width.
		int minimumWidth = Math.round(
				scaleUtils.sizeResPxToScreenPx(getMinimumWidth()));
		if (widthSize < minimumWidth) widthSize = minimumWidth;

		// Compute free horizontal space.
		int freeSpace = 0;
		if (totalPreferredWidth < widthSize)
			freeSpace = widthSize - totalPreferredWidth;

		// Distribute free horizontal space over weight views.
		for (int i=0; i<getChildCount() && freeSpace>0; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) continue;
			float weight = getWeight(child);
			if (weight == 0) continue;
			// Same share rule as onMeasureVertical, but here the width grows and the height
			// argument is left null.
			int childFreeSpace = Math.round(freeSpace * weight / totalWeight);
			scaleUtils.measureView(child,null, null,
					child.getMeasuredWidth() + childFreeSpace, null, true);
			totalWeight -= weight;
			freeSpace -= childFreeSpace;
		}

		int totalHeight = 0;
		// With baseline alignment, the height must hold the largest top margin and distance above
		// the baseline plus the largest distance below it, even when these come from different
		// children. Example: A with baseline 20 and height 30, and B with baseline 10 and height
		// 40, give 20 above + 30 below = 50, taller than either child.
		if (isBaselineAligned()) {
			// Align on baseline.
			MeasureBaselineResult capture = measureBaseline();
			totalHeight = capture.maxMarginTop + capture.maxAboveBaseline +
					capture.maxBelowBaseline + capture.maxMarginBottom;
		} else {
			// Find the tallest view.
			for (int i=0; i<getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) continue;
				int childHeightWithMargin =
						scaleUtils.getMeasuredHeightWithMargin(child);
				if (childHeightWithMargin > totalHeight)
					totalHeight = childHeightWithMargin;
			}
		}
		int totalPreferredHeight = totalHeight + (getPaddingTop()+getPaddingBottom());

		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.UNSPECIFIED || (
				heightMode == MeasureSpec.AT_MOST &&
				totalPreferredHeight < heightSize))
			heightSize = totalPreferredHeight;

		// Detect and set minimum height.
		int minimumHeight = Math.round(
				scaleUtils.sizeResPxToScreenPx(getMinimumHeight()));
		if (heightSize < minimumHeight) heightSize = minimumHeight;

		// Compute view height (for measurement).
		int viewHeight = heightSize - getPaddingTop() - getPaddingBottom();

		// Measure child views again with all dimensions established.
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			int childHeight = viewHeight - scaleUtils.getMarginTop(child) -
					scaleUtils.getMarginBottom(child);
			scaleUtils.measureView(child, null, childHeight,
					child.getMeasuredWidth(), null, true);
		}

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * Children whose params are not LinearLayout.LayoutParams count as weight 0, so they never
	 * receive free space.
	 */
	private float getWeight(View view) {
		if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams))
			return 0.0f;
		return ((LinearLayout.LayoutParams)view.getLayoutParams()).weight;
	}

	/**
	 * Defaults to START|TOP both for other params types and for an unset gravity, so Gravity.apply
	 * always gets an explicit value.
	 */
	private int getGravity(View view) {
		if (!(view.getLayoutParams() instanceof LinearLayout.LayoutParams))
			return Gravity.START | Gravity.TOP;
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view
				.getLayoutParams();
		// A gravity of -1 means no gravity was specified.
		if (params.gravity == -1)
			return Gravity.START | Gravity.TOP;
		return params.gravity;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (getOrientation() == VERTICAL) {
			onLayoutVertical();
		} else {
			onLayoutHorizontal();
		}
	}

	/**
	 * Stacks children top to bottom from the top padding. Each child's slot spans from its left
	 * margin to the inner right edge minus its right margin and is exactly its measured height
	 * tall. Gravity can therefore only shift a child horizontally. The next child starts below
	 * this child's bottom margin.
	 */
	private void onLayoutVertical() {
		int currTop = getPaddingTop(), currLeft = getPaddingLeft();
		int rowWidth = getWidth() - getPaddingRight();

		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == GONE) continue;
			int childWidth = view.getMeasuredWidth();
			int childHeight = view.getMeasuredHeight();
			int childTop = currTop + scaleUtils.getMarginTop(view);
			int childLeft = currLeft + scaleUtils.getMarginLeft(view);
			int childRight = rowWidth -	scaleUtils.getMarginRight(view);
			int childGravity = getGravity(view);

			gravityContainer.set(childLeft, childTop,
					childRight, childTop + childHeight);
			Gravity.apply(childGravity, childWidth, childHeight,
					gravityContainer, gravityOutRect);
			view.layout(gravityOutRect.left, gravityOutRect.top,
					gravityOutRect.right, gravityOutRect.bottom);
			currTop = childTop + childHeight +
					scaleUtils.getMarginBottom(view);
		}
	}

	/**
	 * Places children left to right from the left padding. Without baseline alignment, each slot
	 * is exactly the child's width and spans the inner height minus its vertical margins, so
	 * gravity only moves the child vertically. With baseline alignment, vertical gravity picks one
	 * of three shared baseline lines.
	 */
	private void onLayoutHorizontal() {
		int currTop = getPaddingTop(), currLeft = getPaddingLeft();
		int rowHeight = getHeight() - getPaddingBottom();

		int maxTop = 0, centerY = 0, minBottom = 0;
		if (isBaselineAligned()) {
			MeasureBaselineResult capture = measureBaseline();
			int startMaxTop = capture.maxMarginTop + capture.maxAboveBaseline;
			int startMaxBottom = capture.maxMarginBottom +
					capture.maxBelowBaseline;
			maxTop = currTop + startMaxTop;
			// Example: height 100, no padding, 20 above and 30 below the baseline. maxTop is 20,
			// minBottom is 70, and centerY is (100-50)/2+20 = 45, which is half the spare 50 px
			// below the top line.
			centerY = (rowHeight - currTop - startMaxTop - startMaxBottom) / 2
					+ maxTop;
			minBottom = rowHeight - startMaxBottom;
		}

		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == GONE) continue;
			int childWidth = view.getMeasuredWidth();
			int childHeight = view.getMeasuredHeight();
			int childGravity = getGravity(view);
			int childLeft = currLeft + scaleUtils.getMarginLeft(view);
			// Baseline-aligned children ignore their own top margin and all horizontal gravity.
			// Their top is the chosen line minus their baseline, so every baseline lands on the
			// same y.
			if (isBaselineAligned()) {
				int childTop = 0;
				switch (childGravity & Gravity.VERTICAL_GRAVITY_MASK) {
					case Gravity.BOTTOM:
						childTop = minBottom - view.getBaseline();
						break;
					case Gravity.CENTER_VERTICAL:
						childTop = centerY - view.getBaseline();
						break;
					case Gravity.TOP:
					default:
						childTop = maxTop - view.getBaseline();
						break;
				}
				view.layout(childLeft, childTop,
						childLeft+childWidth, childTop+childHeight);
			} else {
				int childTop = currTop + scaleUtils.getMarginTop(view);
				int boundBottom = rowHeight - scaleUtils.getMarginBottom(view);
				gravityContainer.set(childLeft, childTop,
						childLeft+childWidth, boundBottom);
				Gravity.apply(childGravity, childWidth, childHeight,
						gravityContainer, gravityOutRect);
				view.layout(gravityOutRect.left, gravityOutRect.top,
						gravityOutRect.right, gravityOutRect.bottom);
			}
			// The next child starts after this child's right margin, measured from the
			// margin-based childLeft rather than the gravity-adjusted left.
			currLeft = childLeft + childWidth +
					scaleUtils.getMarginRight(view);
		}
	}

	/**
	 * Scans visible children for the largest top margin, baseline, bottom margin and height below
	 * the baseline, each maximum taken on its own. All maxima start at 0. A child whose
	 * getBaseline returns -1 therefore adds nothing above the baseline but counts its full height
	 * plus one below it.
	 */
	private MeasureBaselineResult measureBaseline() {
		// PERFORMANCE: would it be faster to re-use the capture result of this
		// method in onLayoutHorizontal() instead of calculating it all over again?
		MeasureBaselineResult capture = new MeasureBaselineResult();
		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			if (view.getVisibility() == GONE) continue;
			// Calculate maximum top offset to parent.
			int childMarginTop = scaleUtils.getMarginTop(view);
			if (childMarginTop > capture.maxMarginTop)
				capture.maxMarginTop = childMarginTop;
			// Calculate maximum child baseline distance to parent top.
			int childBaseline = view.getBaseline();
			if (childBaseline > capture.maxAboveBaseline)
				capture.maxAboveBaseline = childBaseline;
			// Calculate maximum bottom offset to parent.
			int childMarginBottom = scaleUtils.getMarginBottom(view);
			if (childMarginBottom > capture.maxMarginBottom)
				capture.maxMarginBottom = childMarginBottom;
			// Calculate maximum child baseline distance to parent bottom.
			int childHeight = view.getMeasuredHeight();
			int childDistBelowBaseline = childHeight - view.getBaseline();
			if (childDistBelowBaseline > capture.maxBelowBaseline)
				capture.maxBelowBaseline = childDistBelowBaseline;
		}
		return capture;
	}

	/**
	 * Holder for the four maxima from measureBaseline; measurement and layout each build a fresh
	 * one.
	 */
	private static class MeasureBaselineResult {
		public int maxMarginTop = 0;
		public int maxMarginBottom = 0;
		public int maxAboveBaseline = 0;
		public int maxBelowBaseline = 0;
	}
}
