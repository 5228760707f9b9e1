package nl.zalleren.activitycoach.androidlib.project;

import android.graphics.drawable.Drawable;

/**
 * The icon and display name of a data module that a user can share.
 */
public class DataModuleUI {
	private Drawable icon;
	private String name;

	public DataModuleUI(Drawable icon, String name) {
		this.icon = icon;
		this.name = name;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}
}
