/*
 * Main menu entry that shows a title, a value under it and an optional icon. getView reuses the
 * given view when it is a MenuTitleValueOptionView and otherwise creates one. Icon, title, value
 * and click listener are set on every call, so a recycled view shows only this option's data.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.view.MenuTitleValueOptionView;

/**
 * Menu option consisting of a title and a value under it. Allows adding an
 * icon in front of the title.
 */
public class TitleValueOption extends MainMenuOption {
	private Drawable icon;
	private String title;
	private String value;
	/**
	 * Stays null until set; null is still applied to the view, clearing any listener from a
	 * recycled view.
	 */
	private View.OnClickListener onClickListener = null;

	public TitleValueOption(Context context, Drawable icon, String title,
			String value) {
		super(context);
		this.icon = icon;
		this.title = title;
		this.value = value;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public View getView(View convertView) {
		MenuTitleValueOptionView view;
		// instanceof is false for null, so a null convertView also leads to a new view.
		if (convertView instanceof MenuTitleValueOptionView) {
			view = (MenuTitleValueOptionView)convertView;
		}
		else {
			view = new MenuTitleValueOptionView(getContext());
		}
		view.setIcon(icon);
		view.setTitle(title);
		view.setValue(value);
		view.setOnClickListener(onClickListener);
		return view;
	}
}
