/*
 * Main menu entry that shows an icon with a line of text. getView reuses the given view when it is
 * already a MenuSimpleOptionView and otherwise creates one. Icon, text and click listener are set
 * again on every call, so a recycled view always shows this option.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import nl.zalleren.activitycoach.androidlib.view.MenuSimpleOptionView;

/**
 * Simple menu option. Displays a menu option with an icon and a text.
 */
public class SimpleOption extends MainMenuOption {
	private Drawable icon;
	private String text;
	/**
	 * Stays null until set; passing null to the view removes a listener left from an earlier use
	 * of a recycled view.
	 */
	private View.OnClickListener onClickListener = null;

	public SimpleOption(Context context, Drawable icon, String text) {
		super(context);
		this.icon = icon;
		this.text = text;
	}

	public View.OnClickListener getOnClickListener() {
		return onClickListener;
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	@Override
	public View getView(View convertView) {
		MenuSimpleOptionView view;
		// Any other kind of view, or null, causes a new view to be created.
		if (convertView != null && convertView instanceof MenuSimpleOptionView) {
			view = (MenuSimpleOptionView)convertView;
		}
		else {
			view = new MenuSimpleOptionView(getContext());
		}
		view.setIcon(icon);
		view.setTitle(text);
		view.setOnClickListener(onClickListener);
		return view;
	}
}
