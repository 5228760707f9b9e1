/*
 * Stacks exactly two children at full width, with the top one stretched to fill whatever space the
 * bottom one leaves. onMeasure sizes the container from the children and from the view given to
 * setParent, then measures the top child again. onLayout stacks the children using those measured
 * heights. With any other child count, the children are neither measured nor placed.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

public class WoolTestDialogueScreenContainer extends ViewGroup {
	private ScaledViewUtils scaleUtils;
	/**
	 * The current height of this view sets a minimum height for the container; while it is null,
	 * or before it has been laid out, it adds nothing.
	 */
	private View parent = null;

	public WoolTestDialogueScreenContainer(Context context) {
		super(context);
		init(context);
	}

	public WoolTestDialogueScreenContainer(Context context,
			AttributeSet attributes) {
		super(context, attributes);
		init(context);
	}

	public WoolTestDialogueScreenContainer(Context context,
			AttributeSet attributes, int defStyleAttr) {
		super(context, attributes, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		scaleUtils = new ScaledViewUtils(context);
	}

	public void setParent(View parent) {
		this.parent = parent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// Without an exact width, the container collapses to zero size and measures no children.
		if (mode != MeasureSpec.EXACTLY) {
			setMeasuredDimension(0, 0);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = 0;
		if (parent != null) parentHeight = parent.getHeight();
		View topView = null;
		View bottomView = null;
		int topHeight = 0;
		int bottomHeight = 0;
		if (getChildCount() == 2) {
			topView = getChildAt(0);
			scaleUtils.measureView(topView, null, null, width, null, false);
			topHeight = topView.getMeasuredHeight();
			bottomView = getChildAt(1);
			scaleUtils.measureView(bottomView, null, null, width, null, false);
			bottomHeight = bottomView.getMeasuredHeight();
		}
		// The height is the larger of the top content plus the bottom height and the parent
		// height. For example, top 300, parent 800 and bottom 100 give 800.
		int height = topHeight + bottomHeight;
		if (parentHeight > height) {
			height = parentHeight;
		}
		int tmpHeight = MeasureSpec.getSize(heightMeasureSpec);
		int tmpMode = MeasureSpec.getMode(heightMeasureSpec);
		// An exact height spec always wins, while an AT_MOST cap applies only when the content
		// reaches it: with a cap of 600, a computed 800 becomes 600 but a computed 400 stays 400;
		// UNSPECIFIED keeps the computed value.
		if (tmpMode != MeasureSpec.UNSPECIFIED && (tmpMode !=
				MeasureSpec.AT_MOST || height >= tmpHeight)) {
			height = tmpHeight;
		}
		// Let the top view fill the space above the bottom view
		if (topView != null) {
			scaleUtils.measureView(topView, null, null, width,
					height-bottomHeight, true);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		int numChildren = getChildCount();
		if (numChildren != 2) return;
		int y = 0;
		for (int i=0; i<numChildren; i++) {
			View view = getChildAt(i);
			int height = view.getMeasuredHeight();
			int width = getWidth();
			// Each child starts where the previous one ended, which puts the bottom child directly
			// under the top child's second measured height.
			view.layout(0,y,width,y+height);
			y += height;
		}
	}
}
