package nl.zalleren.activitycoach.androidlib.view;

/**
 * An item in the main menu icon panel: its name, its icon resource and the visibility of the top
 * icons while the item is selected. It is written to and read from JSON in the saved view state.
 */
public class MainMenuIconInfo {
	private String name;
	private int iconResId;
	private MainMenuTopIconVisibility topIconVisibility;

	public MainMenuIconInfo() {
	}

	public MainMenuIconInfo(String name, int iconResId,
			MainMenuTopIconVisibility topIconVisibility) {
		this.name = name;
		this.iconResId = iconResId;
		this.topIconVisibility = topIconVisibility;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public MainMenuTopIconVisibility getTopIconVisibility() {
		return topIconVisibility;
	}

	public void setTopIconVisibility(
			MainMenuTopIconVisibility topIconVisibility) {
		this.topIconVisibility = topIconVisibility;
	}
}
