package nl.zalleren.activitycoach.androidlib.view.scaled;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;

/**
 * A custom scaled view implementing a dropdown list.
 * <p>
 * The id of a {@link FrameLayout} in the containing {@link android.app.Activity}'s layout
 * must be specified in the `app:containerFrame` attribute. This widget will then use that
 * {@link FrameLayout} to show the expanded list. Without this attribute clicks on the view
 * are ignored.
 */
public class ScaledDropDownList extends ScaledFrameLayout {
	public interface OnItemClickListener {
		void onItemClick(ScaledDropDownList view, int index);
	}

	/**
	 * Duration of the height animation in milliseconds.
	 */
	private static final int ANIM_DURATION = 300;
	private static final float DIVIDER_HEIGHT = 0.5f;

	private TextView selectedTextView;
	private int containerId = 0;
	private List<String> items = new ArrayList<>();
	private int selectedIndex = -1;
	private OnItemClickListener onItemClickListener = null;

	public ScaledDropDownList(Context context) {
		super(context);
		init(context, null);
	}

	public ScaledDropDownList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ScaledDropDownList(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);

		// Add the dropdown list layout itself
		FrameLayout dropDownLayout = (FrameLayout)inflater.inflate(
				R.layout.view_dropdownlist, this, false);
		addView(dropDownLayout);

		// Add the selected item view
		View selectedView = inflater.inflate(R.layout.view_dropdownlist_selected, dropDownLayout,
				false);
		dropDownLayout.addView(selectedView);
		selectedTextView = selectedView.findViewById(R.id.label);

		// Listen for clicks
		dropDownLayout.setOnClickListener((view) -> onClick());

		if (attrs == null)
			return;
		TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.ScaledDropDownList, 0, 0);
		for (int i = 0; i < array.getIndexCount(); i++) {
			int index = array.getIndex(i);
			if (index == R.styleable.ScaledDropDownList_containerFrame)
				containerId = array.getResourceId(index, 0);
		}
		array.recycle();
	}

	/**
	 * Add a new item to the end of the list. The first item added will automatically
	 * get index 0.
	 *
	 * @param label the item label
	 */
	public void addItem(String label) {
		// The label shown and any open list are not updated.
		items.add(label);
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int index) {
		// -1 means no selection and shows an empty label.
		if (index < -1 || index >= items.size())
			throw new IndexOutOfBoundsException("Invalid item index: " + index);
		selectedIndex = index;
		if (index == -1) {
			selectedTextView.setText("");
		} else {
			selectedTextView.setText(items.get(index));
		}
		selectedTextView.invalidate();
	}

	/**
	 * Set the function that will be called when the user clicks on an item.
	 *
	 * @param listener the item click listener, or null if none
	 */
	public void setOnItemClickListener(OnItemClickListener listener) {
		this.onItemClickListener = listener;
	}

	/**
	 * Returns the list container frame layout. If the `containerFrame` attribute hasn't
	 * been specified, null is returned.
	 *
	 * @return a list container layout or null
	 */
	private FrameLayout getListContainer() {
		// 0 is the default from getResourceId when the attribute is absent.
		if (containerId == 0)
			return null;
		else
			return ((Activity)getContext()).findViewById(containerId);
	}

	private void onClick() {
		FrameLayout listContainer = getListContainer();
		if (listContainer == null)
			return;
		// Hide the collapsed view while the expanded list is drawn over it. onCloseList shows it
		// again.
		setVisibility(INVISIBLE);
		// Keep the new list as the only child, because closeList reads it back with getChildAt(0).
		listContainer.removeAllViews();
		ExpandedList list = new ExpandedList(getContext());
		listContainer.addView(list);
		// A click on the container outside the list closes it.
		listContainer.setOnClickListener((view) -> closeList());
		listContainer.setVisibility(VISIBLE);
		list.startOpenAnimation();
	}

	private void onListItemClick(int index) {
		// The delayed click may arrive after this view has left the window.
		if (!isAttachedToWindow())
			return;
		closeList();
		if (onItemClickListener != null)
			onItemClickListener.onItemClick(ScaledDropDownList.this, index);
	}

	/**
	 * Close the drop-down list using an animation.
	 */
	private void closeList() {
		FrameLayout listContainer = getListContainer();
		if (listContainer == null)
			return;
		if (listContainer.getChildCount() == 0)
			return;
		ExpandedList list = (ExpandedList)listContainer.getChildAt(0);
		list.startCloseAnimation();
	}

	/**
	 * Called when the list has closed.
	 */
	private void onCloseList() {
		// The close animation can end after detach, when the container may no longer be valid.
		if (!isAttachedToWindow())
			return;
		FrameLayout listContainer = getListContainer();
		// This is reached only after a close animation, which needs a non-null container, so no
		// null check is needed here.
		listContainer.removeAllViews();
		listContainer.setVisibility(GONE);
		setVisibility(VISIBLE);
	}

	/**
	 * Overlay shown inside the container frame. The selected item is at the top, followed by all
	 * other items with dividers between them.
	 */
	private class ExpandedList extends FrameLayout {
		private View view;
		private int width;
		private View arrowIcon;
		private boolean itemClicked = false, closing = false;
		private ValueAnimator currHeightAnim = null;

		public ExpandedList(Context context) {
			super(context);
			init(context);
		}

		public ExpandedList(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}

		public ExpandedList(Context context, AttributeSet attrs, int defStyleAttr) {
			super(context, attrs, defStyleAttr);
			init(context);
		}

		private void init(Context context) {
			LayoutInflater inflater = LayoutInflater.from(context);

			// Inflate the expanded list layout
			view = inflater.inflate(R.layout.view_dropdownlist_expanded, this, false);

			// Determine layout position information
			ScaledDropDownList dropDownList = ScaledDropDownList.this;
			int[] dropDownListPos = new int[2];
			dropDownList.getLocationInWindow(dropDownListPos);
			View listContainer = getListContainer();
			int[] listContainerPos = new int[2];
			listContainer.getLocationInWindow(listContainerPos);

			// Add the expanded list layout as a child of the list container
			width = dropDownList.getWidth();
			FrameLayout.LayoutParams params =
					new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			// Calculate left and top for absolute positioning inside the list container
			params.leftMargin = dropDownListPos[0] - listContainerPos[0];
			params.topMargin = dropDownListPos[1] - listContainerPos[1];
			addView(view, params);

			LinearLayout listLayout = view.findViewById(R.id.list);
			// Clip the item views to the list's outline, including while the height animates.
			listLayout.setClipToOutline(true);

			// Add the selected item
			addSelectedItem(listLayout);

			// Add list items
			int lastIndex = items.size() - 1;
			// The bottom background must go to the last item actually shown. If the selected item
			// is last it is skipped, so the one before it gets the bottom background. Example:
			// with 3 items and selection 2, item 1 is the bottom.
			if (lastIndex == selectedIndex)
				lastIndex--;
			for (int i = 0; i < items.size(); i++) {
				if (i != selectedIndex)
					addListItem(i, lastIndex, listLayout);
			}
		}

		private void addSelectedItem(LinearLayout listLayout) {
			View selectedView = LayoutInflater.from(getContext()).inflate(
					R.layout.view_dropdownlist_selected, listLayout, false);
			arrowIcon = selectedView.findViewById(R.id.arrow);
			TextView label = selectedView.findViewById(R.id.label);
			if (selectedIndex != -1)
				label.setText(items.get(selectedIndex));
			listLayout.addView(selectedView);
		}

		private void addListItem(int index, int lastIndex, LinearLayout listLayout) {
			Context context = getContext();
			int dividerColor = getResources().getColor(R.color.dropdown_stroke);

			// Add a divider
			ScaledViewUtils scaleUtils = new ScaledViewUtils(context);
			int dividerSize = Math.round(scaleUtils.sizeScaledToPx(DIVIDER_HEIGHT));
			View divider = new View(context);
			divider.setBackgroundColor(dividerColor);
			listLayout.addView(divider, new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, dividerSize));

			// Add the item view
			View itemView = LayoutInflater.from(context).inflate(R.layout.view_dropdownlist_item,
					listLayout, false);
			int bgDrawable = (index == lastIndex ?
					R.raw.bg_dropdownlist_item_bottom : R.raw.bg_dropdownlist_item_middle);
			itemView.setBackground(scaleUtils.getScaledDrawable(bgDrawable));
			TextView label = itemView.findViewById(R.id.label);
			label.setText(items.get(index));
			listLayout.addView(itemView);
			itemView.setOnClickListener((view) -> onListItemClick(index));
		}

		@Override
		protected void onVisibilityChanged(View changedView, int visibility) {
			super.onVisibilityChanged(changedView, visibility);
			// Stop animating when hidden, so updates do not run on an invisible list.
			if (visibility != VISIBLE) {
				// Not visible? Stop any animations
				stopAnimations();
			}
		}

		@Override
		protected void onDetachedFromWindow() {
			stopAnimations();
			super.onDetachedFromWindow();
		}

		private void onListItemClick(int index) {
			// Accept only one item click, and none while closing. The delay lets the item's
			// pressed feedback show before the list closes.
			if (closing || itemClicked)
				return;
			itemClicked = true;
			// Handle the click after the short animation time
			int animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
			postDelayed(() -> {
				ScaledDropDownList.this.onListItemClick(index);
			}, animDuration);
		}

		private void stopAnimations() {
			// Take the animator out of the field before cancelling it, so the end listener
			// triggered by cancel() sees a different animator and does nothing.
			ValueAnimator currHeightAnim = this.currHeightAnim;
			this.currHeightAnim = null;
			if (currHeightAnim != null) {
				currHeightAnim.cancel();
				// Reset the height to wrap-content directly. No callback is passed, so a cancelled
				// close never calls onCloseList from here.
				onEndHeightAnim(null);
			}
			arrowIcon.clearAnimation();
		}

		private void startOpenAnimation() {
			stopAnimations();
			startHeightAnim(true);
			Animation animation = AnimationUtils.loadAnimation(getContext(),
					R.anim.dropdown_arrow_rotate_down);
			arrowIcon.startAnimation(animation);
		}

		private void startCloseAnimation() {
			// Close at most once. The flag is never reset, because the list is discarded after
			// closing.
			if (closing)
				return;
			closing = true;
			stopAnimations();
			startHeightAnim(false);
			Animation animation = AnimationUtils.loadAnimation(getContext(),
					R.anim.dropdown_arrow_rotate_up);
			arrowIcon.startAnimation(animation);
		}

		private void startHeightAnim(boolean open) {
			ScaledDropDownList dropDownList = ScaledDropDownList.this;
			// Measure the layout using the fixed width and an unspecified height
			int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			// An unspecified height gives the full content height to animate to or from.
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, heightSpec);
			int contentHeight = view.getMeasuredHeight();
			if (open) {
				// During opening, animate from the drop down list height
				currHeightAnim = ValueAnimator.ofInt(dropDownList.getHeight(), contentHeight);
				currHeightAnim.setInterpolator(new DecelerateInterpolator());
			} else {
				// During closing, animate to the drop down list height
				currHeightAnim = ValueAnimator.ofInt(contentHeight, dropDownList.getHeight());
				currHeightAnim.setInterpolator(new AccelerateInterpolator());
			}
			currHeightAnim.setDuration(ANIM_DURATION);
			currHeightAnim.addUpdateListener(this::onUpdateHeightAnim);
			Runnable callback = null;
			if (!open)
				callback = () -> onCloseList();
			Runnable callbackFinal = callback;
			currHeightAnim.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// Only the animator that is still current may finish the height change.
					// stopAnimations clears the field before cancelling, so the end event raised
					// by that cancel is ignored here. Without this check, onCloseList could run
					// twice.
					if (animation == currHeightAnim)
						onEndHeightAnim(callbackFinal);
				}
			});
			currHeightAnim.start();
		}

		private void onUpdateHeightAnim(ValueAnimator animator) {
			// Update the layout height using the animation
			view.getLayoutParams().height =
					(int)animator.getAnimatedValue();
			requestLayout();
		}

		private void onEndHeightAnim(Runnable callback) {
			if (!isAttachedToWindow())
				return;
			if (currHeightAnim != null) {
				currHeightAnim.cancel();
				currHeightAnim = null;
			}
			// Make sure the view is "wrap height" after the animation has finished
			view.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
			requestLayout();
			if (callback != null)
				callback.run();
		}
	}
}
