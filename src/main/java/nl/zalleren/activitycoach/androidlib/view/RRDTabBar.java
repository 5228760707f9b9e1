/*
 * Lays out a horizontal row of equally wide checkable text buttons, one per Tab, and paints a
 * shadow strip along the top. The tabs list and the child views are kept in step by index, since
 * addTab appends to both. A tap cancels pending click handlers and posts a selection, which checks
 * one button and notifies the listener. Saved state is a Bundle of parallel lists of ids, text
 * resource IDs and texts plus the selected id; restore re-adds the tabs and selects without
 * notifying.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * Custom tab bar.
 */
public class RRDTabBar extends LinearLayout {
	/**
	 * Bundle keys built from the class name.
	 */
	private static final String STATE_KEY_TAB_IDS = RRDTabBar.class.getName() +
			"_tabIds";
	private static final String STATE_KEY_TAB_TEXT_RESOURCE_IDS =
			RRDTabBar.class.getName() + "_tabTextResourceIds";
	private static final String STATE_KEY_TAB_TEXTS =
			RRDTabBar.class.getName() + "_tabTexts";
	private static final String STATE_KEY_SELECTED_TAB_ID =
			RRDTabBar.class.getName() + "_selectedTabId";
	/**
	 * Shadow height in dp; init converts it to px.
	 */
	private static final int SHADOW_HEIGHT = 2;

	public static interface OnTabSelectedListener {
		void onTabSelected(RRDTabBar tabBar, Tab tab);
	}

	/**
	 * Each constructor sets either the text resource ID or the text; addTab uses the resource ID
	 * when it is not null.
	 */
	public static class Tab {
		private String id;
		private Integer textResourceId = null;
		private String text = null;

		public Tab(String id, int textResourceId) {
			this.id = id;
			this.textResourceId = textResourceId;
		}

		public Tab(String id, String text) {
			this.id = id;
			this.text = text;
		}

		public String getId() {
			return id;
		}

		public Integer getTextResourceId() {
			return textResourceId;
		}

		public String getText() {
			return text;
		}
	}

	private Drawable shadow;
	private int shadowHeight;
	private OnTabSelectedListener onTabSelectedListener = null;
	private List<Tab> tabs = new ArrayList<>();
	/**
	 * Holds posted click runnables; cancelled on a new tap, when the window is hidden and before
	 * state is saved.
	 */
	private ViewClickHandler clickHandler = new ViewClickHandler();

	public RRDTabBar(Context context) {
		super(context);
		init();
	}

	public RRDTabBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RRDTabBar(Context context, @Nullable AttributeSet attrs, int
			defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		Context context = getContext();
		Resources res = getResources();
		DisplayMetrics metrics = res.getDisplayMetrics();

		setBackgroundColor(res.getColor(R.color.lightest_grey));
		setOrientation(HORIZONTAL);
		// Lets onDraw run so the shadow is painted.
		setWillNotDraw(false);
		setMinimumHeight(
				res.getDimensionPixelSize(R.dimen.button_min_height));
		shadow = ContextCompat.getDrawable(context,
				R.drawable.bottom_shadow);
		// Example: 2 dp at density 1.5 gives 3 px; a result of 0 is raised to 1.
		shadowHeight = Math.round(SHADOW_HEIGHT * metrics.density);
		if (shadowHeight == 0) shadowHeight = 1;
	}

	public void setOnTabSelectedListener(OnTabSelectedListener l) {
		onTabSelectedListener = l;
	}

	public void addTab(final Tab tab) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		final CheckedTextView button = (CheckedTextView)inflater.inflate(
				R.layout.view_rrd_tab_bar_button_bottom, this, false);
		if (tab.getTextResourceId() != null) {
			button.setText(tab.getTextResourceId());
		} else {
			button.setText(tab.getText());
		}
		// Zero width with weight 1 gives every button an equal share of the bar's width.
		LayoutParams layoutParams = new LayoutParams(0, LayoutParams
				.WRAP_CONTENT);
		layoutParams.weight = 1f;
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTabClick(tab.getId());
			}
		});
		// The tab is appended in the same order as its button, so tabs.get(i) matches
		// getChildAt(i); findTabIndex and getSelectedTab rely on this.
		tabs.add(tab);
		addView(button, layoutParams);
	}

	private void onTabClick(final String tabId) {
		// Pending handlers are cancelled before posting, and selection runs from the posted
		// runnable rather than inside the click event.
		clickHandler.cancelClickHandlers();
		clickHandler.postClickHandler(this, new Runnable() {
			@Override
			public void run() {
				selectTab(tabId);
			}
		});
	}

	/**
	 * Notifies the listener; an unknown id is ignored.
	 */
	public void selectTab(String tabId) {
		selectTab(tabId, true);
	}

	private void selectTab(String tabId, boolean fireEvent) {
		int tabIndex = findTabIndex(tabId);
		if (tabIndex == -1) return;
		selectTab(tabIndex, fireEvent);
	}

	/**
	 * Checks only the button at tabIndex and unchecks all others; the listener receives the Tab at
	 * the same index.
	 */
	private void selectTab(int tabIndex, boolean fireEvent) {
		for (int i=0; i<getChildCount(); i++) {
			CheckedTextView button = (CheckedTextView)getChildAt(i);
			button.setChecked(i == tabIndex);
			button.invalidate();
		}
		if (fireEvent && onTabSelectedListener != null) {
			onTabSelectedListener.onTabSelected(this, tabs.get(tabIndex));
		}
	}

	/**
	 * Returns the first index whose id matches, or -1 if none does.
	 */
	private int findTabIndex(String tabId) {
		for (int i=0; i<getChildCount(); i++) {
			Tab tab = tabs.get(i);
			if (tab.getId().equals(tabId)) return i;
		}
		return -1;
	}

	/**
	 * Returns null when no button is checked, e.g. before any selection.
	 */
	public Tab getSelectedTab() {
		for (int i=0; i<tabs.size(); i++) {
			Tab tab = tabs.get(i);
			CheckedTextView button = (CheckedTextView)getChildAt(i);
			if (button.isChecked()) return tab;
		}
		return null;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// When the window is hidden, pending clicks are dropped so no selection is applied while
		// it is not visible.
		if (visibility != VISIBLE) {
			clickHandler.cancelClickHandlers();
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		clickHandler.cancelClickHandlers();
		Parcelable superState = super.onSaveInstanceState();
		Bundle bundle = new Bundle();
		ArrayList<String> tabIds = new ArrayList<>();
		ArrayList<Integer> tabTextResourceIds = new ArrayList<>();
		ArrayList<String> tabTexts = new ArrayList<>();
		Tab selectedTab = getSelectedTab();
		// Builds parallel lists where index i describes tab i; the resource ID entry is null for
		// text tabs and the text entry null for resource tabs.
		for (int i=0; i<tabs.size(); i++) {
			Tab tab = tabs.get(i);
			tabIds.add(tab.getId());
			tabTextResourceIds.add(tab.getTextResourceId());
			tabTexts.add(tab.getText());
		}
		bundle.putStringArrayList(STATE_KEY_TAB_IDS, tabIds);
		bundle.putIntegerArrayList(STATE_KEY_TAB_TEXT_RESOURCE_IDS,
				tabTextResourceIds);
		bundle.putStringArrayList(STATE_KEY_TAB_TEXTS, tabTexts);
		// The key is omitted when nothing is selected; restore checks containsKey.
		if (selectedTab != null) {
			bundle.putString(STATE_KEY_SELECTED_TAB_ID, selectedTab.getId());
		}
		return new SavedState(superState, bundle);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		Bundle bundle = savedState.getBundle();
		ArrayList<String> tabIds = bundle.getStringArrayList(STATE_KEY_TAB_IDS);
		ArrayList<Integer> tabTextResourceIds = bundle.getIntegerArrayList(
				STATE_KEY_TAB_TEXT_RESOURCE_IDS);
		ArrayList<String> tabTexts = bundle.getStringArrayList(
				STATE_KEY_TAB_TEXTS);
		// Rebuilds each tab through addTab, which inflates a new button and again prefers the
		// resource ID.
		for (int i=0; i<tabIds.size(); i++) {
			String tabId = tabIds.get(i);
			Integer tabTextResourceId = tabTextResourceIds.get(i);
			String tabText = tabTexts.get(i);
			if (tabTextResourceId != null) {
				addTab(new Tab(tabId, tabTextResourceId));
			} else {
				addTab(new Tab(tabId, tabText));
			}
		}
		if (bundle.containsKey(STATE_KEY_SELECTED_TAB_ID)) {
			// Passing false restores the selection without calling the listener.
			selectTab(bundle.getString(STATE_KEY_SELECTED_TAB_ID), false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The shadow spans the full width with a fixed height at the top edge.
		shadow.setBounds(0, 0, getWidth(), shadowHeight);
		shadow.draw(canvas);
	}

	/**
	 * Wraps the superclass state and the Bundle; writeToParcel writes the Bundle after the
	 * superclass data, and the Parcel constructor reads them in the same order.
	 */
	private static class SavedState extends BaseSavedState {
		private Bundle bundle;

		public SavedState(Parcelable superState, Bundle bundle) {
			super(superState);
			this.bundle = bundle;
		}

		public SavedState(Parcel in) {
			super(in);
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

		/**
		 * Parcelable needs this static CREATOR to rebuild a SavedState from a Parcel.
		 */
		public static final SavedStateCreator CREATOR = new
				SavedStateCreator();
	}

	private static class SavedStateCreator implements
			Parcelable.Creator<SavedState> {
		@Override
		public SavedState createFromParcel(Parcel parcel) {
			return new SavedState(parcel);
		}

		@Override
		public SavedState[] newArray(int size) {
			return new SavedState[size];
		}
	}
}
