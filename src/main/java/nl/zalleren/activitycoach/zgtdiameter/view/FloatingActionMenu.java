/*
 * Hosts a floating action menu made of a full-size overlay, a list of item views and a toggle
 * action button, all inflated into this frame. Clicking the button opens or closes the menu, and
 * tapping the overlay closes it. The overlay's visibility is the open flag. Opening shows both
 * views, then scales the list up from its bottom-right corner. Closing scales the list down and
 * fades the overlay, and both views are hidden once both animations finish. activeAnims holds
 * every running animation. While it is non-empty, open and close requests start nothing and only
 * keep the button checked.
 */
package nl.zalleren.activitycoach.zgtdiameter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.view.ToggleImageView;
import nl.zalleren.activitycoach.zgtdiameter.R;

public class FloatingActionMenu extends FrameLayout {
	private static final int ANIMATION_DURATION = 200; // milliseconds

	private View overlay;
	private LinearLayout itemList;
	private ToggleImageView actionButton;
	/**
	 * Each entry pairs a view with its running animation. Listeners remove entries as animations
	 * end, and cancelAnimations empties the list.
	 */
	private List<ActiveAnimation> activeAnims = new ArrayList<>();

	public FloatingActionMenu(Context context) {
		super(context);
		init(context);
	}

	public FloatingActionMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FloatingActionMenu(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.view_floating_action_menu, this, false);
		addView(view);
		overlay = view.findViewById(R.id.overlay);
		itemList = (LinearLayout)view.findViewById(R.id.item_list);
		actionButton = (ToggleImageView)view.findViewById(R.id.action_button);

		actionButton.setOnClickListener(v -> onActionButtonClick());
		overlay.setOnClickListener(v -> closeMenu());
	}

	public void addMenuItem(FloatingActionMenuItemView view) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Inserting at the current item count keeps the new item after the existing items. Any
		// non-item children already in the list stay after it.
		itemList.addView(view, getMenuItemCount(), params);
	}

	public void addMenuItem(CharSequence title, Drawable icon,
							OnClickListener listener) {
		FloatingActionMenuItemView item = new FloatingActionMenuItemView(getContext());
		item.setTitle(title);
		item.setIcon(icon);
		item.setOnClickListener(listener);
		addMenuItem(item);
	}

	public void addMenuItem(int titleId, int iconId, OnClickListener listener) {
		Resources res = getResources();
		addMenuItem(res.getText(titleId), res.getDrawable(iconId), listener);
	}

	public FloatingActionMenuItemView getMenuItem(int i) {
		int n = getMenuItemCount();
		// For example, with 3 items only 0 to 2 are valid, and index 5 gives "Index 5 out of range
		// [0, 2]". With no items every index throws.
		if (i < 0 || i >= n) {
			throw new IndexOutOfBoundsException(String.format(
					"Index %s out of range [%s, %s]", i, 0, n-1));
		}
		return (FloatingActionMenuItemView)itemList.getChildAt(i);
	}

	/**
	 * Counts only the leading run of item views and stops at the first other child. Items placed
	 * after such a child are not counted.
	 */
	public int getMenuItemCount() {
		int n = 0;
		int i = 0;
		while (i < itemList.getChildCount()) {
			View child = itemList.getChildAt(i);
			if (!(child instanceof FloatingActionMenuItemView)) break;

			n++;
			i++;
		}
		return n;
	}

	private void onActionButtonClick() {
		// A GONE overlay means closed. Any other visibility goes to closeMenu, which for a
		// non-visible overlay only unchecks the button.
		if (overlay.getVisibility() == GONE) {
			openMenu();
		} else {
			closeMenu();
		}
	}

	private void openMenu() {
		// During any animation, or when already open, the button is kept checked and no new
		// animation starts.
		if (!activeAnims.isEmpty() || overlay.getVisibility() == View.VISIBLE) {
			actionButton.setChecked(true);
			return;
		}

		closeMenuImmediate();

		// Open menu immediately so that an animation can be applied
		actionButton.setChecked(true);
		overlay.setVisibility(View.VISIBLE);
		itemList.setVisibility(View.VISIBLE);

		// Scales from 0 to 1 on both axes around the pivot (1, 1) relative to the list, so it
		// grows out of its bottom-right corner.
		ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		animation.setDuration(ANIMATION_DURATION);
		animation.setInterpolator(new DecelerateInterpolator());
		ActiveAnimation activeAnim = new ActiveAnimation(itemList, animation);
		// The open animation's listener only removes its entry when done. The views already became
		// visible before the animation started.
		animation.setAnimationListener(new ActiveAnimationListener(activeAnim));
		activeAnims.add(activeAnim);
		itemList.startAnimation(animation);
	}

	public void closeMenu() {
		// A close request during any animation is dropped and the button stays checked.
		if (!activeAnims.isEmpty()) {
			actionButton.setChecked(true);
			return;
		}

		if (overlay.getVisibility() != View.VISIBLE) {
			actionButton.setChecked(false);
			return;
		}

		// The button stays checked through the close animation and is unchecked in
		// closeMenuImmediate once both animations end.
		actionButton.setChecked(true);

		cancelAnimations();

		// This is the mirror of the open animation: the list shrinks from 1 to 0 into the same
		// bottom-right corner, this time accelerating.
		ScaleAnimation itemAnim = new ScaleAnimation(1, 0, 1, 0,
				Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 1f);
		itemAnim.setDuration(ANIMATION_DURATION);
		itemAnim.setInterpolator(new AccelerateInterpolator());
		// Fill-after holds the shrunk and faded end states until the listeners clear the
		// animations and the views are set GONE.
		itemAnim.setFillAfter(true);
		ActiveAnimation itemActiveAnim = new ActiveAnimation(itemList, itemAnim);
		itemAnim.setAnimationListener(new CloseAnimationListener(itemActiveAnim));
		activeAnims.add(itemActiveAnim);

		// The overlay fades linearly from opaque to transparent over the same 200 ms as the list,
		// so both animations end together.
		AlphaAnimation overlayAnim = new AlphaAnimation(1, 0);
		overlayAnim.setDuration(ANIMATION_DURATION);
		overlayAnim.setInterpolator(new LinearInterpolator());
		overlayAnim.setFillAfter(true);
		ActiveAnimation overlayActiveAnim = new ActiveAnimation(overlay, overlayAnim);
		overlayAnim.setAnimationListener(new CloseAnimationListener(overlayActiveAnim));
		activeAnims.add(overlayActiveAnim);

		itemList.startAnimation(itemAnim);
		overlay.startAnimation(overlayAnim);
	}

	public void closeMenuImmediate() {
		// A menu that is already hidden is left untouched, including the button state.
		if (overlay.getVisibility() != View.VISIBLE) return;

		actionButton.setChecked(false);

		cancelAnimations();

		overlay.setVisibility(View.GONE);
		itemList.setVisibility(View.GONE);
	}

	private void cancelAnimations() {
		// The list is copied and cleared before cancelling. Any end callback fired during the loop
		// then finds its entry gone and returns early, so it cannot re-enter closeMenuImmediate.
		List<ActiveAnimation> anims = new ArrayList<>(activeAnims);
		activeAnims.clear();
		for (ActiveAnimation activeAnim : anims) {
			activeAnim.view.clearAnimation();
			activeAnim.animation.cancel();
			activeAnim.animation.reset();
		}
	}

	/**
	 * Keeps the view so cancelAnimations can clear the animation from the view it runs on, not
	 * only stop the animation itself.
	 */
	private static class ActiveAnimation {
		public View view;
		public Animation animation;

		public ActiveAnimation(View view, Animation animation) {
			this.view = view;
			this.animation = animation;
		}
	}

	private class ActiveAnimationListener implements Animation.AnimationListener {
		public ActiveAnimation activeAnim;

		public ActiveAnimationListener(ActiveAnimation activeAnim) {
			this.activeAnim = activeAnim;
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Entries already removed by cancelAnimations or by an earlier callback are ignored,
			// so a late or repeated end changes nothing.
			if (!activeAnims.contains(activeAnim)) return;

			activeAnim.view.clearAnimation();
			activeAnims.remove(activeAnim);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	}

	private class CloseAnimationListener extends ActiveAnimationListener {
		public CloseAnimationListener(ActiveAnimation activeAnim) {
			super(activeAnim);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Membership is read before super removes the entry. Otherwise an animation that ended
			// normally could not be told apart from one that was cancelled.
			boolean contained = activeAnims.contains(activeAnim);

			super.onAnimationEnd(animation);

			if (!contained) return;

			// Only the last of the two close animations to end hides the menu. For example, if the
			// list ends first, the overlay entry remains and nothing happens. When the overlay
			// then ends, the list is empty and closeMenuImmediate runs.
			if (activeAnims.isEmpty()) {
				// Ensure that menu is closed after the animation finishes
				closeMenuImmediate();
			}
		}
	}
}
