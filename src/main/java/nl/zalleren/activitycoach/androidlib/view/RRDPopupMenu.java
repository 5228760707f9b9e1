/*
 * Shows a dropdown popup of icon-and-title rows on behalf of a fragment. Items are gathered with
 * addItem or setItems, and each show call rebuilds all rows, giving each a background chosen by
 * its position in the list. A tap is handed to the fragment's postClickHandler, which later
 * dismisses the popup and runs the item's action. A touch outside the popup also dismisses it.
 */
package nl.zalleren.activitycoach.androidlib.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;

/**
 * A popup menu for a fragment.
 */
public class RRDPopupMenu {
	/**
	 * Icon and title are resource IDs, used with getDrawable and setText; onClick may be null.
	 */
	public static class Item {
		private int icon;
		private int title;
		private Runnable onClick;

		public Item(int icon, int title, Runnable onClick) {
			this.icon = icon;
			this.title = title;
			this.onClick = onClick;
		}

		public int getIcon() {
			return icon;
		}

		public int getTitle() {
			return title;
		}

		public Runnable getOnClick() {
			return onClick;
		}
	}

	private ActivityCoachFragment fragment;
	private PopupWindow popup;
	private LinearLayout list;
	/**
	 * setItems replaces this with the caller's list, so later addItem calls modify that list.
	 */
	private List<Item> items = new ArrayList<>();

	public RRDPopupMenu(ActivityCoachFragment fragment) {
		this.fragment = fragment;
		Context context = fragment.getContext();
		popup = new PopupWindow(context);
		popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable());
		popup.setTouchable(true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// Because outside touches are enabled, ACTION_OUTSIDE arrives here; it clicks the popup
		// view, dismisses and consumes the event, while other touches pass on to the rows.
		popup.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
					view.performClick();
					popup.dismiss();
					return true;
				}
				return false;
			}
		});

		// Inflated once without a parent; show fills the list container each time.
		View rootView = LayoutInflater.from(context).inflate(
				R.layout.view_popup_menu, null, false);
		list = rootView.findViewById(R.id.list);
		popup.setContentView(rootView);
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

	public void addItem(Item item) {
		this.items.add(item);
	}

	public void show(View anchor) {
		Resources resources = fragment.getContext().getResources();
		// Cleared first so repeated show calls do not add duplicate rows.
		list.removeAllViews();
		for (int i=0; i<items.size(); i++) {
			Item item = items.get(i);
			View view = createItemView(item);
			int drawable;
			// A single item gets the button background; otherwise the first is rounded at the top,
			// the last at the bottom and the rest plain, e.g. three items give top, plain, bottom.
			if (i == 0 && i == items.size()-1) {
				drawable = R.drawable.rrd_light_button;
			} else if (i == 0) {
				drawable = R.drawable.rounded_list_item_top;
			} else if (i == items.size()-1) {
				drawable = R.drawable.rounded_list_item_bottom;
			} else {
				drawable = R.drawable.white_rect_ripple;
			}
			view.setBackground(resources.getDrawable(drawable));
			list.addView(view);
		}
		popup.showAsDropDown(anchor);
	}

	public void dismiss() {
		popup.dismiss();
	}

	private View createItemView(Item item) {
		Context context = fragment.getContext();
		Resources resources = context.getResources();
		// The list is passed for layout params but the row is not attached; show adds it.
		View view = LayoutInflater.from(context).inflate(
				R.layout.menu_simple_option, list, false);
		ImageView iconView = view.findViewById(R.id.icon);
		TextView titleView = view.findViewById(R.id.title);
		//noinspection deprecation
		iconView.setImageDrawable(resources.getDrawable(item.icon));
		titleView.setText(item.title);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is not handled inside the touch event but posted through the fragment.
				fragment.postClickHandler(new Runnable() {
					@Override
					public void run() {
						performItemClick(item);
					}
				});
			}
		});
		return view;
	}

	private void performItemClick(Item item) {
		// The popup closes before the item's action, if any, runs.
		dismiss();
		if (item.onClick != null) {
			item.onClick.run();
		}
	}
}
