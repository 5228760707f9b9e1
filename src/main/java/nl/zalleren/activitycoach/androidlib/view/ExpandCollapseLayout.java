package nl.zalleren.activitycoach.androidlib.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

/**
 * A layout with a single child view that can be expanded or collapsed with an
 * animation.
 */
public class ExpandCollapseLayout extends FrameLayout {
	private LayoutInputs layoutInputs = null;
	/**
	 * Child measure specs derived from layoutInputs; they are valid only after updateLayoutProps()
	 * has run with a child present.
	 */
	private int childWidthMeasureSpec, childHeightMeasureSpec;
	private ValueAnimator animator = null;
	/**
	 * True while the collapse animation runs. Visibility stays VISIBLE until it ends, so
	 * isExpanded() relies on this flag.
	 */
	private boolean collapsing = false;

	public ExpandCollapseLayout(Context context) {
		super(context);
	}

	public ExpandCollapseLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandCollapseLayout(Context context,
			AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Returns true if the layout is expanded, or it's animating from collapsed
	 * to expanded.
	 */
	public boolean isExpanded() {
		return (getVisibility() == VISIBLE && !collapsing);
	}

	public void expand() {
		expand(false);
	}

	public void expand(boolean immediate) {
		boolean expanded = isExpanded();
		// An immediate expand of an expanded layout still resets the height, so it can pick up a
		// changed child size.
		if (expanded && !immediate) return;

		// Must come before setVisibility(VISIBLE): cancelling a collapse animator fires
		// onAnimationEnd, which sets GONE. Here 'expanded' was read before the cancel, so
		// visibility is restored afterwards.
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (!expanded) {
			collapsing = false;
			setVisibility(VISIBLE);
		}

		if (immediate) {
			// Expand immediately
			setHeight(getExpandedHeight());
			return;
		}

		// If the layout has already been expanded, do nothing
		if (expanded) return;

		// Start the animation for expanding the layout
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(200L);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		// The height is recomputed from getExpandedHeight() on every frame, so a child that
		// changes size during the animation is followed.
		animator.addUpdateListener(this::onAnimUpdateHeight);
		animator.start();
	}

	public void collapse() {
		collapse(false);
	}

	public void collapse(boolean immediate) {
		boolean expanded = isExpanded();
		if (!expanded && !immediate) return;

		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		if (immediate) {
			// Collapse immediately
			setHeight(0);
			onCollapseEnd();
			return;
		}

		// If the layout hasn't been expanded yet, do nothing
		if (!expanded) return;

		// Start the animation for collapsing the layout
		collapsing = true;
		animator = ValueAnimator.ofFloat(1f, 0f);
		animator.setDuration(200L);
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.addUpdateListener(this::onAnimUpdateHeight);
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				onCollapseEnd();
			}
		});
		animator.start();
	}

	private void onAnimUpdateHeight(ValueAnimator anim) {
		// Ignores frames from an animator that has since been replaced or cleared.
		if (anim != animator) return;

		float value = (float) anim.getAnimatedValue();
		// Fraction times full height, e.g. 300 px at value 0.5 gives 150 px.
		setHeight(Math.round(getExpandedHeight() * value));
	}

	/**
	 * Padding plus the child's natural height and vertical margins. For example, padding 8+8,
	 * child 100 and margins 4+4 give 124. The child's height spec is never EXACTLY from this
	 * layout, so the result does not depend on the current animated height.
	 */
	private int getExpandedHeight() {
		if (layoutPropsNeedsUpdate()) updateLayoutProps();

		// Get the padding height
		int height = getPaddingTop() + getPaddingBottom();
		if (getChildCount() == 0) return height;
		// Add child layout height to the height
		View childView = getChildAt(0);
		childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		FrameLayout.LayoutParams childLp = layoutInputs.childLayout;
		height += childView.getMeasuredHeight() + childLp.topMargin +
				childLp.bottomMargin;
		return height;
	}

	/**
	 * Requires layout params to be set, i.e. the view has been added to a parent.
	 */
	public void setHeight(int height) {
		getLayoutParams().height = height;
		requestLayout();
	}

	/**
	 * Should be called when a collapsing (height to zero) animation has ended.
	 */
	private void onCollapseEnd() {
		// Cleared before going GONE so isExpanded() stays false throughout.
		collapsing = false;
		setVisibility(GONE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When the parent passes an EXACTLY height (the animated height from setHeight), that size
		// wins. The child is still measured at full height.
		if (layoutPropsNeedsUpdate()) updateLayoutProps();

		int width = getPaddingLeft() + getPaddingRight();
		int height = getPaddingTop() + getPaddingBottom();
		if (getChildCount() > 0) {
			View childView = getChildAt(0);
			FrameLayout.LayoutParams childLp = layoutInputs.childLayout;
			int childWidthSpec = childWidthMeasureSpec;
			if (childLp.width == LayoutParams.MATCH_PARENT &&
					MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				// getWidth() still holds the previous width here, so use the width being offered
				childWidthSpec = MeasureSpec.makeMeasureSpec(
						MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() -
						getPaddingRight() - childLp.leftMargin - childLp.rightMargin,
						MeasureSpec.EXACTLY);
			}
			childView.measure(childWidthSpec, childHeightMeasureSpec);
			width += childView.getMeasuredWidth() + childLp.leftMargin +
					childLp.rightMargin;
			height += childView.getMeasuredHeight() + childLp.topMargin +
					childLp.bottomMargin;
		}

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		if (widthMode == MeasureSpec.UNSPECIFIED ||
				widthMode == MeasureSpec.AT_MOST && width < widthSize) {
			widthSize = width;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				heightMode == MeasureSpec.AT_MOST && height < heightSize) {
			heightSize = height;
		}
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (layoutPropsNeedsUpdate()) updateLayoutProps();
		if (getChildCount() == 0) return;
		View childView = getChildAt(0);
		FrameLayout.LayoutParams childLp = layoutInputs.childLayout;
		childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
		int childLeft = getPaddingLeft() + childLp.leftMargin;
		int childTop = getPaddingTop() + childLp.topMargin;
		// The child always gets its full measured size, so a shorter layout clips it instead of
		// squeezing it.
		childView.layout(childLeft, childTop,
				childLeft + childView.getMeasuredWidth(),
				childTop + childView.getMeasuredHeight());
	}

	/**
	 * Updates the layout properties that are set by
	 * {@link #createLayoutInputs()}
	 * and used by {@link #onLayout(boolean, int, int, int, int)}.
	 */
	private void updateLayoutProps() {
		createLayoutInputs();
		// Compute measure specifications for the child view
		// (must not be called if layoutInputs.childLayout is null)
		if (layoutInputs.childLayout != null) computeChildMeasureSpecs();
	}

	private void computeChildMeasureSpecs() {
		FrameLayout.LayoutParams childLp = layoutInputs.childLayout;

		// Compute the width measure specification
		if (childLp.width == LayoutParams.MATCH_PARENT) {
			// If the child has MATCH_PARENT width, the width measure
			// specification should be exactly used by the size the FrameLayout
			// itself is given, minus padding and child margin
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(layoutInputs.width -
					layoutInputs.paddingLeft - layoutInputs.paddingRight -
					childLp.leftMargin - childLp.rightMargin, MeasureSpec.EXACTLY);
		} else if (childLp.width == LayoutParams.WRAP_CONTENT) {
			// If the child has WRAP_CONTENT width, the child should get
			// UNSPECIFIED, meaning any size is allowed
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			// A fixed width was specified, so use EXACTLY specification with
			// that width
			childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childLp.width,
					MeasureSpec.EXACTLY);
		}

		// Compute the height measure specification; MATCH_PARENT and
		// WRAP_CONTENT both get UNSPECIFIED
		if (childLp.height == LayoutParams.MATCH_PARENT ||
				childLp.height == LayoutParams.WRAP_CONTENT) {
			// A MATCH_PARENT height is measured as natural height too, so the expanded height
			// never follows the animated height.
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else {
			childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childLp.height,
					MeasureSpec.EXACTLY);
		}
	}

	private void createLayoutInputs() {
		layoutInputs = new LayoutInputs();
		layoutInputs.width = getWidth();
		layoutInputs.paddingLeft = getPaddingLeft();
		layoutInputs.paddingTop = getPaddingTop();
		layoutInputs.paddingRight = getPaddingRight();
		layoutInputs.paddingBottom = getPaddingBottom();
		if (getChildCount() == 0) {
			layoutInputs.childLayout = null;
		} else {
			// A copy of the child's params, kept so later edits to the child's params can be
			// detected by comparison.
			layoutInputs.childLayout = new FrameLayout.LayoutParams(
					(ViewGroup.MarginLayoutParams)getChildAt(0).getLayoutParams());
		}
	}

	/**
	 * True if any input that the child measure specs depend on has changed since they were
	 * computed.
	 */
	private boolean layoutPropsNeedsUpdate() {
		if (layoutInputs == null) return true;
		if (layoutInputs.width != getWidth()) return true;
		if (layoutInputs.paddingLeft != getPaddingLeft()) return true;
		if (layoutInputs.paddingTop != getPaddingTop()) return true;
		if (layoutInputs.paddingRight != getPaddingRight()) return true;
		if (layoutInputs.paddingBottom != getPaddingBottom()) return true;
		// A child was added or removed.
		if ((layoutInputs.childLayout == null) != (getChildCount() == 0)) {
			return true;
		}
		if (getChildCount() > 0) {
			LayoutParams childLp = (LayoutParams)getChildAt(0).getLayoutParams();
			if (layoutInputs.childLayout.width != childLp.width) return true;
			if (layoutInputs.childLayout.height != childLp.height) return true;
			if (layoutInputs.childLayout.leftMargin !=childLp.leftMargin) {
				return true;
			}
			if (layoutInputs.childLayout.topMargin != childLp.topMargin) {
				return true;
			}
			if (layoutInputs.childLayout.rightMargin != childLp.rightMargin) {
				return true;
			}
			if (layoutInputs.childLayout.bottomMargin != childLp.bottomMargin) {
				return true;
			}
		}
		return false;
	}

	private static class LayoutInputs {
		public int width;
		public int paddingLeft, paddingTop, paddingRight, paddingBottom;
		public FrameLayout.LayoutParams childLayout = null;
	}
}
