/*
 * Lays out a horizontal row of icon buttons, with one child view for each entry in items at the
 * same index, so lookups by index in either list are used to read the other. The home item is
 * created and checked on construction; other items are added, or replaced by name, afterwards.
 * Clicking a button checks it at once and reaches the click listener 200 ms later through the main
 * fragment. Measuring splits the width into equal button widths, widening the row beyond the
 * parent when there are more than MAX_VISIBLE_ICON_COUNT icons, and reports width changes to a
 * listener. Items and the checked name are saved as JSON in a Bundle and rebuilt on restore.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;

public class MainMenuIconLayout extends ViewGroup {
	private static final String STATE_KEY_ITEMS =
			MainMenuIconPanel.class.getName()+"_items";
	private static final String STATE_KEY_CHECKED_ITEM =
			MainMenuIconPanel.class.getName()+"_checkedItem";

	/**
	 * Entry i describes child view i, so every insert or removal must change both at the same
	 * index.
	 */
	private List<MainMenuIconInfo> items = new ArrayList<>();
	private OnIconClickListener onIconClickListener = null;
	private OnButtonWidthChangeListener onButtonWidthChangeListener = null;
	/**
	 * Set by setParent; while it is null or has zero width, onMeasure gives zero width and zero
	 * button width.
	 */
	private View parent = null;
	/**
	 * Last rounded button width from onMeasure; compared there to decide whether the width
	 * listener is notified.
	 */
	private int buttonWidth = 0;

	public MainMenuIconLayout(Context context) {
		super(context);
		init();
	}

	public MainMenuIconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MainMenuIconLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	/**
	 * Runs from every constructor, so the home item is at index 0 before any other item is added;
	 * onRestoreInstanceState relies on this by skipping index 0.
	 */
	private void init() {
		MainMenuTopIconVisibility topIconVis = new MainMenuTopIconVisibility();
		topIconVis.setSensorVisible(true);
		topIconVis.setNotificationVisible(true);
		topIconVis.setSettingsVisible(true);
		MainMenuIconInfo homeItem = new MainMenuIconInfo(MainMenuIconPanel.ITEM_HOME,
				R.drawable.icon_menu_home, topIconVis);
		createMenuItem(homeItem, 0);
		setCheckedItem(MainMenuIconPanel.ITEM_HOME, false);
	}

	protected void setParent(View parent) {
		// Call onParentLayoutChange when the parent width changes
		this.parent = parent;
		parent.addOnLayoutChangeListener((v, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			// Only a width change triggers relayout, because onMeasure reads only the parent
			// width; posting defers requestLayout until after this callback returns.
			if ((right-left) != (oldRight-oldLeft)) {
				post(this::onParentLayoutChange);
			}
		});
	}

	private void onParentLayoutChange() {
		requestLayout();
	}

	protected int getButtonWidth() {
		return buttonWidth;
	}

	public OnIconClickListener getOnIconClickListener() {
		return onIconClickListener;
	}

	public void setOnIconClickListener(OnIconClickListener listener) {
		this.onIconClickListener = listener;
	}

	public OnButtonWidthChangeListener getOnButtonWidthChangeListener() {
		return onButtonWidthChangeListener;
	}

	public void setOnButtonWidthChangeListener(
			OnButtonWidthChangeListener onButtonWidthChangeListener) {
		this.onButtonWidthChangeListener = onButtonWidthChangeListener;
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		// The saved list includes the home item, which restore skips because init has already
		// recreated it.
		bundle.putString(STATE_KEY_ITEMS, JsonMapper.generate(items));
		MainMenuIconInfo checkedItem = getCheckedItem();
		if (checkedItem != null) {
			bundle.putString(STATE_KEY_CHECKED_ITEM, checkedItem.getName());
		}
		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state was produced by onSaveInstanceState above.
		SavedState customState = (SavedState)state;
		super.onRestoreInstanceState(customState.getSuperState());
		Bundle bundle = customState.getBundle();

		// Restore menu items
		List<MainMenuIconInfo> items;
		try {
			items = JsonMapper.parse(bundle.getString(STATE_KEY_ITEMS),
					new TypeReference<List<MainMenuIconInfo>>(){});
		}
		catch (ParseException e) {
			// A saved list that cannot be parsed ends with an exception rather than an empty menu.
			throw new RuntimeException("Failed to parse state value: " +
					e.getMessage(), e);
		}
		// Skip home button, this already exists
		for (int i=1; i<items.size(); i++) {
			// Index i restores each item at its saved position, after the home item at index 0.
			createMenuItem(items.get(i), i);
		}

		// Restore checked item
		if (bundle.containsKey(STATE_KEY_CHECKED_ITEM)) {
			setCheckedItem(bundle.getString(STATE_KEY_CHECKED_ITEM), false);
		}
	}

	public void clearMenuItems() {
		int index = 0;
		// index only advances past home items; after a removal the next item shifts into the same
		// index, so it is checked without incrementing. For [home, a, b]: home is kept, a is
		// removed, b moves to index 1 and is removed, leaving [home].
		while (index < items.size()) {
			if (items.get(index).getName().equals(MainMenuIconPanel.ITEM_HOME)) {
				index++;
			}
			else {
				items.remove(index);
				removeViewAt(index);
			}
		}
		setCheckedItem(MainMenuIconPanel.ITEM_HOME, false);
	}

	/**
	 * Creates a menu item with the specified type and adds it to the menu. If
	 * a menu item with the same name already exists, it is replaced.
	 * 
	 * @param itemInfo the menu item information
	 */
	public void createMenuItem(MainMenuIconInfo itemInfo) {
		// A replaced item is appended at the end rather than keeping its old position.
		int index = findIndexForName(itemInfo.getName());
		if (index != -1) {
			items.remove(index);
			removeViewAt(index);
		}
		createMenuItem(itemInfo, items.size());
	}

	private int findIndexForName(String name) {
		for (int i=0; i<items.size(); i++) {
			// Returns the first match; createMenuItem removes an existing entry with the same
			// name, so names stay unique.
			if (items.get(i).getName().equals(name)) return i;
		}
		return -1;
	}

	/**
	 * Creates a menu item with the specified type at the specified position in
	 * the menu.
	 * 
	 * @param itemInfo the menu item information
	 * @param index the index to add the item at
	 */
	private void createMenuItem(MainMenuIconInfo itemInfo, int index) {
		Context context = getContext();
		Resources res = getResources();

		// Create button
		MainMenuIconButton button = new MainMenuIconButton(context);
		Drawable icon = ResourcesCompat.getDrawable(res,
				itemInfo.getIconResId(), null);
		button.setIcon(icon);
		button.setOnClickListener(v -> onMenuItemClick(itemInfo));

		// Add button to menu
		items.add(index, itemInfo);
		addView(button, index);
	}

	public void updateIcons() {
		for (int i=0; i<getChildCount(); i++) {
			View view = getChildAt(i);
			MainMenuIconButton button = (MainMenuIconButton)view;
			button.invalidate();
		}
	}

	private void onMenuItemClick(MainMenuIconInfo itemInfo) {
		// The check is shown at once with forced animation, and the listener runs 200 ms later;
		// the cast requires the view's context to be a MainActivity.
		setCheckedItem(itemInfo.getName(), true);

		((MainActivity)getContext()).getMainFragment().postClickHandler(
				() -> doOnMenuItemClick(itemInfo), 200);
	}

	private void doOnMenuItemClick(MainMenuIconInfo itemInfo) {
		if (onIconClickListener != null) {
			onIconClickListener.onIconClick(this, itemInfo);
		}
	}

	public void setCheckedItem(String name, boolean forced) {
		// An unknown name gives index -1, so every button is unchecked.
		int index = findIndexForName(name);
		for (int i=0; i<getChildCount(); i++) {
			MainMenuIconButton button = (MainMenuIconButton)getChildAt(i);
			button.setChecked(i == index, forced);
			button.invalidate();
		}
	}

	public int getItemCount() {
		return items.size();
	}

	public MainMenuIconButton getItemButton(int index) {
		return (MainMenuIconButton)getChildAt(index);
	}

	/**
	 * Returns the first checked button, or null when none is checked, for example after
	 * setCheckedItem with an unknown name.
	 */
	public MainMenuIconButton getCheckedItemButton() {
		for (int i=0; i<items.size(); i++) {
			MainMenuIconButton button = (MainMenuIconButton)getChildAt(i);
			if (button.isChecked()) {
				return button;
			}
		}
		return null;
	}

	/**
	 * Maps the checked button back to its info through the shared index.
	 */
	public MainMenuIconInfo getCheckedItem() {
		for (int i=0; i<items.size(); i++) {
			MainMenuIconInfo item = items.get(i);
			MainMenuIconButton button = (MainMenuIconButton)getChildAt(i);
			if (button.isChecked()) return item;
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int numIcons = getChildCount();
		int availableWidth = 0;
		if (parent != null && parent.getWidth() > 0) {
			availableWidth = parent.getWidth();
			// With more icons than fit, the row is widened so each icon still gets parent width /
			// MAX_VISIBLE_ICON_COUNT: for a 600 px parent and 8 icons, 600 / 6 * 8 = 800 px.
			if (numIcons > MainMenuIconPanel.MAX_VISIBLE_ICON_COUNT) {
				availableWidth = Math.round(availableWidth /
						(float)MainMenuIconPanel.MAX_VISIBLE_ICON_COUNT *
								numIcons);
			}
		}

		int width, height;
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// UNSPECIFIED, or AT_MOST with a smaller computed width, uses the computed width; EXACTLY
		// and larger AT_MOST limits use the given size.
		if (widthMode == MeasureSpec.UNSPECIFIED || (widthMode ==
				MeasureSpec.AT_MOST && availableWidth < widthSize)) {
			width = availableWidth;
		}
		else {
			width = widthSize;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// Only an EXACTLY spec yields a nonzero height: UNSPECIFIED and a positive AT_MOST both
		// give 0, and AT_MOST 0 is 0 anyway.
		if (heightMode == MeasureSpec.UNSPECIFIED ||
				(heightMode == MeasureSpec.AT_MOST && heightSize > 0)) {
			height = 0;
		}
		else {
			height = heightSize;
		}

		// Find the button width
		float buttonWidth = 0.0f;
		if (parent != null && parent.getWidth() > 0) {
			// Stays 0 while the parent has no width.
			buttonWidth = width / (float)numIcons;
		}

		// Measure children. Instead of dividing the width equally amongst all
		// children, use the size calculated above to reduce rounding errors.
		int right = 0;
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			// When width or height is 0, every child is measured at 0 by 0.
			if (width == 0 || height == 0) {
				ViewUtils.measureView(child, null, null, 0, 0);
			}
			else {
				// Each child ends at a rounded cumulative edge rather than taking a rounded equal
				// width, so rounding error never adds up: width 100 over 3 icons gives edges 33,
				// 67 and 100, and widths 33, 34 and 33.
				int childRight = Math.round(buttonWidth * (i + 1));
				int childWidth = childRight - right;
				ViewUtils.measureView(child, null, null, childWidth,
						height);
				right = childRight;
			}
		}

		// The listener fires only when the rounded width changes, and it is posted so it runs
		// after measuring; the posted call reads the field, so it gets the value current when it
		// runs.
		int buttonWidth2 = Math.round(buttonWidth);
		if (buttonWidth2 != this.buttonWidth) {
			this.buttonWidth = buttonWidth2;
			if (onButtonWidthChangeListener != null) {
				post(() -> onButtonWidthChangeListener.onButtonWidthChange(this,
						MainMenuIconLayout.this.buttonWidth));
			}
		}

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Position children next to eachother
		int left = 0;
		// Ignores l, t, r and b, and places children left to right from x 0 at their measured
		// sizes, all with top 0.
		for (int i=0; i<getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			child.layout(left, 0, left + width, child.getMeasuredHeight());
			left += width;
		}
	}

	public static interface OnButtonWidthChangeListener {
		public void onButtonWidthChange(MainMenuIconLayout view, int buttonWidth);
	}

	/**
	 * Wraps the superclass state together with one Bundle that holds the JSON item list and the
	 * checked name.
	 */
	private static class SavedState extends BaseSavedState {
		/**
		 * Parcelable requires this public static field to recreate the state from a parcel.
		 */
		public static final SavedStateCreator CREATOR = new SavedStateCreator();

		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel in) {
			super(in);
			// Reads the bundle after the superclass state, in the same order writeToParcel writes
			// them.
			bundle = in.readBundle(getClass().getClassLoader());
		}

		public Bundle getBundle() {
			return bundle;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeBundle(bundle);
		}
	}

	private static class SavedStateCreator
			implements Parcelable.Creator<MainMenuIconLayout.SavedState> {
		@Override
		public MainMenuIconLayout.SavedState createFromParcel(Parcel source) {
			return new MainMenuIconLayout.SavedState(source);
		}

		@Override
		public MainMenuIconLayout.SavedState[] newArray(int size) {
			return new MainMenuIconLayout.SavedState[size];
		}
	}

	public interface OnIconClickListener {
		void onIconClick(MainMenuIconLayout view, MainMenuIconInfo info);
	}
}
