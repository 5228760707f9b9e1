package nl.zalleren.activitycoach.androidlib.fragment.food;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.ViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * This class manages the menu shown when you click on a line from the Edit Meal
 * view in the Food Diary.
 *
 * You can create a Menu Item for the following properties:
 * - Text title
 * - Icon
 * - Clickhandler
 * Each Menu Item is inflated using the res/layout/fragment_fooddiary_edit_entry_menu_item.xml
 * layout. Please modify this layout if you want to modify the placement of the
 * icons, texts, etc.
 *
 * The menu is placed at the right side of this view, with its top at the y
 * coordinate that is passed to the {@link #openMenu(int)} method.
 */
public class FoodDiaryEditEntryMenu extends ViewGroup {
	// Margin (in scaled size units) between the menu and the right edge
	private static final int RIGHT_MARGIN = 28;
	private static final int ANIMATION_DURATION = 200; // In milli seconds

	// Root menu view
	private LinearLayout menuView;
	/**
	 * Right margin in pixels. It is converted once in init() from RIGHT_MARGIN scaled units and
	 * used by both onMeasure() and onLayout().
	 */
	private int rightMargin;
	/**
	 * Top of the menu in this view's coordinates. It also sets the measured height, so the view
	 * always reaches down to the bottom of the menu.
	 */
	private int yPos = 0;
	/**
	 * Non-null while an open or close animation runs. openMenu() and closeMenu() both return early
	 * while it is set, so calls made during an animation are dropped, not queued.
	 */
	private Animation activeAnim = null;

	public FoodDiaryEditEntryMenu(Context context) {
		super(context);
		init(context);
	}

	public FoodDiaryEditEntryMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FoodDiaryEditEntryMenu(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		ScaledViewUtils scaledUtils = new ScaledViewUtils(context);
		menuView = (LinearLayout)inflater.inflate(
				R.layout.fragment_fooddiary_edit_entry_menu, this, false);
		addView(menuView);

		rightMargin = Math.round(scaledUtils.sizeScaledToPx(RIGHT_MARGIN));

		// A click outside the menu items closes the menu
		setOnClickListener(v -> closeMenu());
	}

	/**
	 * Remove all menu items.
	 */
	public void clearItems() {
		menuView.removeAllViews();
	}

	/**
	 * Add a custom item to this menu. The item is inflated from the
	 * fragment_fooddiary_edit_entry_menu_item layout.
	 */
	public void addItem(CharSequence title, Drawable icon, Runnable clickCallback) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View menuItem = inflater.inflate(
				R.layout.fragment_fooddiary_edit_entry_menu_item, menuView,
				false);

		TextView titleView = (TextView)menuItem.findViewById(R.id.text);
		titleView.setText(title);

		ImageView iconView = (ImageView)menuItem.findViewById(R.id.icon);
		iconView.setImageDrawable(icon);

		menuView.addView(menuItem);

		// Set OnClick Listener
		menuItem.setOnClickListener(v -> clickCallback.run());
	}

	/**
	 * Open the menu at the specified y coordinate.
	 */
	public void openMenu(int yPos) {
		// Ignored while animating or already open, so a second openMenu() at another y does not
		// move a menu that is showing.
		if (activeAnim != null) return;
		if (getVisibility() == VISIBLE) return;

		// yPos must be stored and a new layout requested before showing, so onMeasure() and
		// onLayout() place the menu at the new y.
		this.yPos = yPos;
		invalidate();
		requestLayout();
		closeMenuImmediate();
		setVisibility(VISIBLE);

		// With a pivot of (1.0, 0.0) relative to itself, the menu grows out of its top-right
		// corner, leftwards and downwards.
		ScaleAnimation openAnim = new ScaleAnimation(0.0f, //From X
		                                             1.0f, //To X
		                                             0.0f, //From Y
		                                             1.0f, //To Y
		                                             Animation.RELATIVE_TO_SELF,
		                                             1.0f, //Pivot Point X
		                                             Animation.RELATIVE_TO_SELF,
		                                             0.0f //Pivot Point Y
		);
		openAnim.setDuration(ANIMATION_DURATION);
		openAnim.setInterpolator(new DecelerateInterpolator());
		openAnim.setAnimationListener(new ActiveAnimationListener(openAnim));
		activeAnim = openAnim;
		menuView.startAnimation(openAnim);
	}

	/**
	 * If this view is visible, close the menu.
	 */
	public void closeMenu() {
		// Ignored while the open animation runs, so a click outside during opening does not start
		// a close.
		if (activeAnim != null) return;
		if (getVisibility() != VISIBLE) return;

		cancelAnimation();

		ScaleAnimation closeAnim = new ScaleAnimation(1.0f, //From X
		                                              0.0f, //To X
		                                              1.0f, //From Y
		                                              0.0f, //To Y
		                                              Animation.RELATIVE_TO_SELF,
		                                              1.0f, //Pivot Point X
		                                              Animation.RELATIVE_TO_SELF,
		                                              0.0f //Pivot Point Y
		);
		closeAnim.setDuration(ANIMATION_DURATION);
		closeAnim.setInterpolator(new AccelerateInterpolator());
		// Keeps the menu at scale 0 after the animation ends, so it does not flash back to full
		// size before the listener sets the view GONE.
		closeAnim.setFillAfter(true);
		closeAnim.setAnimationListener(new CloseAnimationListener(closeAnim));
		activeAnim = closeAnim;
		menuView.startAnimation(closeAnim);
	}

	/**
	 * If this view is visible, close the menu immediately.
	 */
	public void closeMenuImmediate() {
		// Clears activeAnim before hiding, so the next openMenu() is not blocked by a stale
		// animation.
		if (getVisibility() != VISIBLE) return;

		cancelAnimation();
		setVisibility(GONE);
	}

	/**
	 * Stops the running animation and resets it. Setting activeAnim to null is what lets
	 * openMenu() and closeMenu() run again.
	 */
	private void cancelAnimation() {
		if (activeAnim == null) return;

		menuView.clearAnimation();
		activeAnim.cancel();
		activeAnim.reset();
		activeAnim = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The menu is measured first, and this view's size is derived from the menu's size.
		ViewUtils.measureView(menuView, null, null);
		int menuWidth = menuView.getMeasuredWidth();
		int menuHeight = menuView.getMeasuredHeight();

		// For example, a menu 200 px wide with a rightMargin of 56 px gives a width of 256. With a
		// yPos of 300 and a menu height of 150, the height is 450.
		int calculatedWidth = menuWidth + rightMargin;
		int calculatedHeight = yPos + menuHeight;

		int specWidthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int specWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);

		// Calculate width
		// Make sure we never calculate a view that's bigger than the available
		// space on the device
		int layoutWidth = calculatedWidth;
		if (specWidthMode == View.MeasureSpec.UNSPECIFIED) {
			// Uses default layoutWidth
		}
		else if (specWidthMode == View.MeasureSpec.AT_MOST) {
			// Ensure out measured size is not larger then the available size
			if (calculatedWidth >= specWidthSize)
				layoutWidth = specWidthSize;
		}
		else if (specWidthMode == View.MeasureSpec.EXACTLY) {
			layoutWidth = specWidthSize;
		}

		int specHeightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int specHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		int layoutHeight = calculatedHeight;
		if (specHeightMode == View.MeasureSpec.UNSPECIFIED) {
			// Uses default layoutHeight
		}
		else if (specHeightMode == View.MeasureSpec.AT_MOST) {
			// Ensure out measured size is not larger then the available size
			if (calculatedHeight >= specHeightSize)
				layoutHeight = specHeightSize;
		}
		else if (specHeightMode == View.MeasureSpec.EXACTLY) {
			layoutHeight = specHeightSize;
		}

		setMeasuredDimension(layoutWidth, layoutHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int menuWidth = menuView.getMeasuredWidth();
		int menuHeight = menuView.getMeasuredHeight();

		// Resolve the xPos of the menu view
		int retX = getWidth() - rightMargin - menuWidth;
		int retY = yPos;
		// The menu's right edge sits rightMargin px from this view's right edge. For example, a
		// width of 1080, a margin of 56 and a menu of 200 give a left of 824.
		menuView.layout(retX, retY, retX + menuWidth, retY + menuHeight);
	}

	/**
	 * Clears activeAnim when the animation it was created for ends.
	 */
	private class ActiveAnimationListener implements Animation.AnimationListener {
		public Animation anim;

		public ActiveAnimationListener(Animation anim) {
			this.anim = anim;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			// Nothing to do
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The end of an animation that has since been replaced or cancelled is ignored. Only
			// the current animation clears the shared state.
			if (activeAnim != anim) return;

			menuView.clearAnimation();
			activeAnim = null;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			// Nothing to do
		}
	}

	private class CloseAnimationListener extends ActiveAnimationListener {
		public CloseAnimationListener(Animation anim) {
			super(anim);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// This must be read before super clears activeAnim, because afterwards the comparison
			// would always be false.
			boolean isActiveAnim = (activeAnim == anim);

			super.onAnimationEnd(animation);

			if (isActiveAnim) {
				// The view is hidden only when this close animation was still the current one.
				closeMenuImmediate();
			}
		}
	}
}
