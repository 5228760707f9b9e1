package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;

/**
 * Shows the icon layout in a horizontal scroller. Prev/next buttons appear when icons lie beyond
 * the left or right edge of the scrolled view.
 */
public class MainMenuIconPanel extends FrameLayout {
	/**
	 * The maximum number of buttons to show on the icon panel. If more buttons
	 * have to be shown, the "next" button is shown and the user must scroll to
	 * the next page of buttons.
	 */
	public static final int MAX_VISIBLE_ICON_COUNT = 6;

	/**
	 * The ITEM_HOME menu item type.
	 */
	public static final String ITEM_HOME = "home";

	/**
	 * The duration of an animation.
	 */
	public static final int ANIM_DURATION = 200;

	private OnIconClickListener onIconClickListener = null;

	private MainMenuIconLayout iconLayout;
	private ListeningHorizontalScrollView scroller;
	private View prevButton, nextButton;
	private ImageView prevIcon, nextIcon;

	private ScaledViewUtils scaleUtils;

	public MainMenuIconPanel(Context context) {
		super(context);
		init(context);
	}

	public MainMenuIconPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainMenuIconPanel(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Creates the main menu icon panel.
	 * 
	 * @param context the context to initialize resources
	 */
	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without attaching, then added at the end of init.
		View view = inflater.inflate(R.layout.view_main_menu_icon_panel, this,
				false);

		scaleUtils = new ScaledViewUtils(context);
		scroller = view.findViewById(R.id.scroller);
		prevButton = view.findViewById(R.id.prev_button);
		prevButton.setOnClickListener((v) -> onPrevClick());
		prevIcon = view.findViewById(R.id.prev_button_image);
		nextButton = view.findViewById(R.id.next_button);
		nextButton.setOnClickListener((v) -> onNextClick());
		nextIcon = view.findViewById(R.id.next_button_image);

		// Create icon layout
		iconLayout = view.findViewById(R.id.icon_layout);
		// The icon layout sizes itself and its buttons from the scroller's width.
		iconLayout.setParent(scroller);
		iconLayout.setOnIconClickListener(
				(IconLayout,item) -> triggerOnIconClickListener(item));
		iconLayout.setOnButtonWidthChangeListener((iconView,buttonWidth) ->
				updateButtonWidth());
		scroller.setOnHorizontalScrollChangeListener((scroll,scrollPt,
				oldScrollPt) -> updateNavButtons());

		// At this point the button width is still 0, so the prev/next buttons start at width 0
		// until the first measure.
		updateButtonWidth();

		addView(view);
	}

	public OnIconClickListener getOnIconClickListener() {
		return onIconClickListener;
	}

	public void setOnIconClickListener(OnIconClickListener listener) {
		this.onIconClickListener = listener;
	}

	private void triggerOnIconClickListener(MainMenuIconInfo item) {
		if (onIconClickListener != null) {
			onIconClickListener.onIconClick(this, item);
		}
	}

	public void clearMenuItems() {
		iconLayout.clearMenuItems();
		updateNavButtons();
	}

	/**
	 * Creates a menu item with the specified type and adds it to the menu. If
	 * a menu item with the same name already exists, it is replaced.
	 * 
	 * @param item the menu item information
	 */
	public void createMenuItem(MainMenuIconInfo item) {
		iconLayout.createMenuItem(item);
		updateNavButtons();
	}

	public void updateIcons() {
		Context context = getContext();
		int tintColor = ProjectViewUtils.getProjectColor(context,
				"menu_button_icon");
		ColorStateList tint = ColorStateList.valueOf(tintColor);

		// Set prev/next button icons
		prevIcon.setImageTintList(tint);
		prevIcon.invalidate();
		nextIcon.setImageTintList(tint);
		nextIcon.invalidate();

		// Set button icons
		iconLayout.updateIcons();
	}

	/**
	 * Checks the menu item with the specified name, unchecks the other items
	 * and scrolls to make the checked item visible.
	 * 
	 * @param name the menu item name
	 * @param forced true to animate the change, false to apply it immediately
	 */
	public void setCheckedItem(String name, boolean forced) {
		iconLayout.setCheckedItem(name, forced);

		// Scroll to make the checked item visible
		MainMenuIconButton button = iconLayout.getCheckedItemButton();
		// The visible icon area excludes the prev/next buttons when they are shown.
		int visibleLeft = getIconsViewportLeft();
		int visibleRight = getIconsViewportRight();
		int visibleWidth = visibleRight - visibleLeft;
		int scrollVisibleLeft = getScrollVisibleLeft();
		int scrollVisibleRight = getScrollVisibleRight();
		int left;
		// Scrolls just enough to align the button's left edge with the visible left, or its right
		// edge with the visible right. An already fully visible button causes no scroll.
		if (button.getLeft() < scrollVisibleLeft) {
			left = button.getLeft();
		}
		else if (button.getRight() > scrollVisibleRight) {
			left = button.getRight() - visibleWidth;
		}
		else {
			return;
		}
		int maxScroll = iconLayout.getWidth() - scroller.getWidth();
		int scroll = left - visibleLeft;
		// Clamped to 0 and to the largest scroll the content allows.
		if (scroll < 0) scroll = 0;
		else if (scroll > maxScroll) scroll = maxScroll;
		if (forced) {
			scroller.smoothScrollTo(scroll, 0);
		}
		else {
			scroller.scrollTo(scroll, 0);
		}
	}

	/**
	 * Returns the menu item information of the item activated in the menu.
	 * 
	 * @return the menu item information, or null if no item is activated
	 */
	public MainMenuIconInfo getCheckedItem() {
		return iconLayout.getCheckedItem();
	}

	/**
	 * Called when the button width changes. This sets the width of the
	 * prev/next buttons and updates the navigation buttons. For internal use
	 * only.
	 */
	private void updateButtonWidth() {
		int buttonWidth = iconLayout.getButtonWidth();
		ViewGroup.LayoutParams lp = prevButton.getLayoutParams();
		// The button width is in screen pixels. It is converted with sizeScreenPxToResPx before
		// being set as the layout width.
		lp.width = Math.round(scaleUtils.sizeScreenPxToResPx(buttonWidth));
		prevButton.requestLayout();
		lp = nextButton.getLayoutParams();
		lp.width = Math.round(scaleUtils.sizeScreenPxToResPx(buttonWidth));
		nextButton.requestLayout();
		updateNavButtons();
	}

	/**
	 * Updates the prev/next button visibilities according to the scroll
	 * position.
	 */
	private void updateNavButtons() {
		int scrollLeft = scroller.getScrollX();
		int scrollRight = scroller.getScrollX() + scroller.getWidth();
		if (scrollLeft > 0) {
			prevButton.setVisibility(View.VISIBLE);
		}
		else {
			prevButton.setVisibility(View.GONE);
		}
		// Next is shown while the scroller's right edge is short of the icon layout's width.
		if (scrollRight < iconLayout.getWidth()) {
			nextButton.setVisibility(View.VISIBLE);
		}
		else {
			nextButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the 'previous buttons' button is clicked.
	 */
	private void onPrevClick() {
		// Does nothing before the first measure or when there are no items.
		if (iconLayout.getButtonWidth() == 0 || iconLayout.getItemCount() == 0) {
			return;
		}

		// Scroll back by four buttons, so the first two visible buttons stay
		// visible
		int firstButton = getFirstScrollButton();
		// Moves back by MAX_VISIBLE_ICON_COUNT - 2 buttons. For example, a first visible button 10
		// gives 10 - 6 + 2 = 6, so buttons 6–11 show and 10 and 11 stay visible.
		int scrollButton = Math.max(0, firstButton - MAX_VISIBLE_ICON_COUNT + 2);
		MainMenuIconButton button = iconLayout.getItemButton(scrollButton);
		scroller.smoothScrollTo(button.getLeft(), 0);
	}

	/**
	 * Called when the 'next buttons' button is clicked.
	 */
	private void onNextClick() {
		if (iconLayout.getButtonWidth() == 0 || iconLayout.getItemCount() == 0) {
			return;
		}

		// Scroll forward by four buttons, so the last two visible buttons stay
		// visible
		int firstButton = getFirstScrollButton();
		// Moves forward by four, but never past the start of the last full page. For example, with
		// 10 items and first 0, min(10 - 6, 0 + 4) = 4. With 8 items, min(2, 4) = 2.
		int scrollButton = Math.min(iconLayout.getItemCount() -
				MAX_VISIBLE_ICON_COUNT, firstButton + MAX_VISIBLE_ICON_COUNT - 2);
		MainMenuIconButton button = iconLayout.getItemButton(scrollButton);
		scroller.smoothScrollTo(button.getLeft(), 0);
	}

	/**
	 * Returns the index of the button that is the first visible.
	 * 
	 * @return the index of the first button whose left is not before the
	 * scroll position, or the last index if there is none
	 */
	private int getFirstScrollButton() {
		int scrollLeft = scroller.getScrollX();
		for (int i=0; i<iconLayout.getItemCount(); i++) {
			MainMenuIconButton button = iconLayout.getItemButton(i);
			// A button scrolled partly off the left edge is not counted as the first one.
			if (button.getLeft() >= scrollLeft) {
				return i;
			}
		}
		return iconLayout.getItemCount() - 1;
	}

	/**
	 * In the scroller's own coordinates, not counting scroll.
	 */
	private int getIconsViewportLeft() {
		if (prevButton.getVisibility() == View.VISIBLE) {
			return prevButton.getWidth();
		}
		return 0;
	}

	private int getIconsViewportRight() {
		if (nextButton.getVisibility() == View.VISIBLE) {
			return scroller.getWidth() - nextButton.getWidth();
		}
		return scroller.getWidth();
	}

	/**
	 * Returns the X-coordinate of the left of the viewport within the scroll
	 * view.
	 * 
	 * @return the X-coordinate
	 */
	private int getScrollVisibleLeft() {
		return scroller.getScrollX() + getIconsViewportLeft();
	}

	/**
	 * Returns the X-coordinate of the right of the viewport within the scroll
	 * view.
	 * 
	 * @return the X-coordinate
	 */
	private int getScrollVisibleRight() {
		return scroller.getScrollX() + getIconsViewportRight();
	}

	public static interface OnIconClickListener {
		void onIconClick(MainMenuIconPanel view, MainMenuIconInfo info);
	}
}
