/*
 * Stacks its children top to bottom, without consulting orientation, and places them using its own
 * gravity. onMeasure measures each child against the inner size and reports the widest child and
 * the summed heights. onLayout then shares any spare height among weighted children, or else
 * shifts the stack vertically by gravity, and aligns each child horizontally by gravity. The
 * gravity field, always completed by setGravity, is shared by both passes.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A linear layout that only supports vertical layout (similar to a vertical LinearLayout, minus most other
 * features). Unlike the regular LinearLayout, this class supports gravity (both horizontal and vertical).
 */
public class VerticalLinearLayout extends LinearLayout {
	/** The gravity. */
	private Integer gravity;
	/** The rectangle object that is reused each time the gravity is applied (to reduce garbage collection). */
	private final Rect gravityContainerRect = new Rect();
	/** The rectangle object that is reused each time the gravity is applied (to reduce garbage collection). */
	private final Rect gravityOutRect = new Rect();

	public VerticalLinearLayout(Context context) {
		super(context);

		init();
	}

	public VerticalLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public VerticalLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		// gravity is still null only when setGravity has not run during superclass construction;
		// the default is then completed to START | TOP.
		if (gravity == null) setGravity(Gravity.NO_GRAVITY);
	}

	@Override
	public void setGravity(int gravity) {
		// Missing axes are filled in so the gravity always names both a horizontal and a vertical
		// side; NO_GRAVITY (0) becomes START | TOP.
		if ((gravity & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK) == 0) gravity |= Gravity.START;
		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) gravity |= Gravity.TOP;
		this.gravity = gravity;
		super.setGravity(gravity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Integer width, height;

		int specWidth = MeasureSpec.getSize(widthMeasureSpec);
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		// A null inner size marks an UNSPECIFIED parent, which the child spec helpers treat as
		// having no bound.
		if (specWidthMode == MeasureSpec.EXACTLY || specWidthMode == MeasureSpec.AT_MOST) {
			width = specWidth - getPaddingLeft() - getPaddingRight();
		} else {
			width = null;
		}

		int specHeight = MeasureSpec.getSize(heightMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specHeightMode == MeasureSpec.EXACTLY || specHeightMode == MeasureSpec.AT_MOST) {
			height = specHeight - getPaddingTop() - getPaddingBottom();
		} else {
			height = null;
		}

		int useWidth = 0;
		int useHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			// Each child is measured once; width keeps the widest child and height adds up every
			// child, margins included.
			child.measure(getWidthMeasureSpec(child, width), getHeightMeasureSpec(child, height));
			int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
			int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
			if (childWidth > useWidth) useWidth = childWidth;
			useHeight += childHeight;
		}

		useWidth += getPaddingLeft() + getPaddingRight();
		useHeight += getPaddingTop() + getPaddingBottom();
		int measuredWidth, measuredHeight;
		
		specWidth = MeasureSpec.getSize(widthMeasureSpec);
		specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		// Content size is used when unspecified or when it fits under AT_MOST; otherwise the spec
		// size is used.
		if (specWidthMode == MeasureSpec.UNSPECIFIED || (specWidthMode == MeasureSpec.AT_MOST &&
				useWidth < specWidth)) {
			measuredWidth = useWidth;
		} else {
			measuredWidth = specWidth;
		}
		
		specHeight = MeasureSpec.getSize(heightMeasureSpec);
		specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (specHeightMode == MeasureSpec.UNSPECIFIED || (specHeightMode == MeasureSpec.AT_MOST &&
				useHeight < specHeight)) {
			measuredHeight = useHeight;
		} else {
			measuredHeight = specHeight;
		}

		setMeasuredDimension(measuredWidth, measuredHeight);
	}

	private int getWidthMeasureSpec(View child, Integer width) {
		LayoutParams params = (LayoutParams) child.getLayoutParams();
		if (width != null) {
			// The child's margins come out of the inner width, clamped at 0: an inner width of 300
			// with margins 10 and 10 leaves 280.
			width -= params.leftMargin + params.rightMargin;
			if (width < 0) width = 0;
		}

		// MATCH_PARENT gets that width exactly when it is known; WRAP_CONTENT is left unbounded
		// rather than capped; a fixed size is used as is.
		if (params.width == LayoutParams.MATCH_PARENT) {
			if (width == null) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			return MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		} else if (params.width == LayoutParams.WRAP_CONTENT) {
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			return MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
		}
	}

	private int getHeightMeasureSpec(View child, Integer height) {
		LayoutParams params = (LayoutParams) child.getLayoutParams();
		if (height != null) {
			height -= params.topMargin + params.bottomMargin;
			if (height < 0) height = 0;
		}

		// Same rules as for width; a MATCH_PARENT child receives the full inner height, not what
		// earlier children leave over.
		if (params.height == LayoutParams.MATCH_PARENT) {
			if (height == null) return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			return MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		} else if (params.height == LayoutParams.WRAP_CONTENT) {
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			return MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int availHeight = getHeight() - getPaddingTop() - getPaddingBottom();

		int reqHeight = 0;
		double totalWeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			reqHeight += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
			totalWeight += params.weight;
		}
		// Weighted children fill all available height
		int layoutHeight = reqHeight;
		// When weighted children can absorb the spare height, the stack fills the inner area and
		// vertical gravity has nothing to shift.
		if (totalWeight > 0 && reqHeight < availHeight) layoutHeight = availHeight;
		
		int y = getPaddingTop();
		// Gravity.apply places a block of layoutHeight within the inner height and gives the new
		// starting y; centre gravity with 200 available and 120 needed starts 40 below the top
		// padding.
		if (layoutHeight != availHeight) {
			gravityContainerRect.set(0, y, 0, y + availHeight);
			Gravity.apply(gravity, 0, layoutHeight, gravityContainerRect, gravityOutRect);
			y = gravityOutRect.top;
		}
		
		int extraHeight = 0;
		if (totalWeight > 0 && reqHeight < availHeight) extraHeight = availHeight - reqHeight;

		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = (LayoutParams) child.getLayoutParams();
			int childTop = y + params.topMargin;
			int childHeight = child.getMeasuredHeight();
			
			if (params.weight > 0 && totalWeight > 0 && extraHeight > 0) {
				// Each weighted child takes its share of what is still left, then its weight and
				// share leave the pool, so the last weighted child gets the remainder: 100 extra
				// over weights 1, 1, 1 gives 33, 34 and 33. The cap stops rounding from exceeding
				// the remainder.
				int addHeight = (int) Math.round(extraHeight * params.weight / totalWeight);
				if (addHeight > extraHeight) addHeight = extraHeight;
				extraHeight -= addHeight;
				totalWeight -= params.weight;
				childHeight += addHeight;
			}
			
			int childWidth = child.getMeasuredWidth();
			
			int childLeft = getPaddingLeft() + params.leftMargin;
			int childRight = getWidth() - getPaddingRight() - params.rightMargin;
			int availWidth = childRight - childLeft;
			if (availWidth < 0) availWidth = 0;
			// A child narrower or wider than its slot is positioned by the horizontal gravity; its
			// width is not stretched.
			if (childWidth != availWidth) {
				gravityContainerRect.set(childLeft, 0, childRight, 0);
				Gravity.apply(gravity, childWidth, 0, gravityContainerRect, gravityOutRect);
				childLeft = gravityOutRect.left;
			}

			// childWidth is not changed above, so only a weight share triggers this second
			// measure, fixing the child at its grown height.
			if (childWidth != child.getMeasuredWidth() || childHeight != child.getMeasuredHeight()) {
				child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
			}
			
			child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);

			y = childTop + childHeight + params.bottomMargin;
		}
	}
}
