/*
 * Base for one settings menu row: it keeps the context it was given, and subclasses build the
 * row's view.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Context;
import android.view.View;

public abstract class MainMenuOption {
	private final Context context;

	public MainMenuOption(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public abstract View getView(View v);
}
