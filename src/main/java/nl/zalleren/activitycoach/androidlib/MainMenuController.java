/*
 * Looks up the bottom icon panel, its shadow and the top notification and settings icons from the
 * activity layout, then routes clicks either to bottom-item handlers or to opening and closing the
 * settings menu. Visibility of these views, and of the sensor view, is worked out in one place
 * from three checks taken in priority order: whether the project main fragment is showing, whether
 * the settings menu is open, and whether a questionnaire question is current. A local broadcast
 * receiver refreshes the notification dot from active home-agent notifications. startListeners
 * registers it and stopListeners removes it, so the two are called in pairs.
 */
package nl.zalleren.activitycoach.androidlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconPanel;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;

import org.joda.time.DateTime;

/**
 * This class keeps track of updates to the main view of the app, the bottom
 * menu and the top icons view. It listens to relevant messages sent through a
 * local broadcaster to update the notification indicator. Depending on the
 * current fragment, the settings menu and the questionnaire state, it
 * shows/hides the main menu view and/or the top icons.
 */
public class MainMenuController {
	private MainActivity activity;
	private MainMenuIconPanel bottomMenu;
	private View bottomMenuShadow;
	private View notificationView;
	private ImageView notificationBell;
	private ImageView notificationDot;
	private ImageView settingsIcon;
	/**
	 * Maps an icon name to the action run when that icon is clicked. createBottomMenuItem and
	 * clearBottomMenuItems keep it in step with the panel. Adding a second icon with the same name
	 * replaces the earlier handler, and a click on "home" never looks here because
	 * onBottomIconClick handles that name itself.
	 */
	private Map<String,Runnable> bottomIconHandlers = new LinkedHashMap<>();
	/**
	 * Non-null only between startListeners and stopListeners, so stopListeners does nothing when
	 * called twice or without a start.
	 */
	private BroadcastReceiver broadcastReceiver = null;

	public MainMenuController(MainActivity activity) {
		this.activity = activity;

		bottomMenu = (MainMenuIconPanel)activity.findViewById(R.id.main_menu_icon_panel);
		bottomMenuShadow = activity.findViewById(R.id.main_menu_icon_panel_shadow);
		notificationView = activity.findViewById(R.id.topmenu_notification);
		notificationBell = (ImageView)activity.findViewById(R.id.topmenu_notification_bell);
		notificationDot = (ImageView)activity.findViewById(R.id.topmenu_notification_dot);
		// The dot starts hidden until updateNotifications finds an active notification.
		notificationDot.setVisibility(View.GONE);
		settingsIcon = (ImageView)activity.findViewById(R.id.topmenu_settings);
		settingsIcon.setOnClickListener(v -> onSettingsClick());

		bottomMenu.setOnIconClickListener((sender, icon) -> onBottomIconClick(icon));
	}

	public void startListeners() {
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNotifications();
			}
		};
		// A fragment change also refreshes the dot, because updateNotifications hides it whenever
		// the main fragment is not visible.
		IntentFilter filter = new IntentFilter();
		filter.addAction("nl.zalleren.activitycoach.LOAD_NEW_FRAGMENT");
		filter.addAction("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager.getInstance(activity)
				.registerReceiver(broadcastReceiver, filter);

		// Refreshes once right away, so notifications that became active before registration are
		// shown.
		updateNotifications();
	}

	public void stopListeners() {
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(activity)
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	public void createBottomMenuItem(MainMenuIconInfo icon, Runnable handler) {
		bottomMenu.createMenuItem(icon);
		// The handler is keyed by icon name, which is also the key that onBottomIconClick uses to
		// find it.
		bottomIconHandlers.put(icon.getName(), handler);
	}

	public void clearBottomMenuItems() {
		bottomMenu.clearMenuItems();
		bottomIconHandlers.clear();
	}

	public void setCheckedBottomMenuItem(String itemName, boolean runItemHandler) {
		bottomMenu.setCheckedItem(itemName, runItemHandler);
		// Visibility is recomputed because the top icons depend on the checked item's top-icon
		// settings.
		updateMenuVisibility();
	}

	/**
	 * The checks run in priority order and the first match returns. For example, when the settings
	 * menu is open during a questionnaire, the settings icon is hidden, because the menu check
	 * returns before the questionnaire check is reached.
	 */
	public void updateMenuVisibility() {
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			// Only an app content view is visible
			setBottomMenuVisible(false);
			setSensorVisible(false);
			setNotificationVisible(false);
			setSettingsVisible(false);
			return;
		}
		if (activity.getMenuFragment().isMenuOpen()) {
			// The settings menu is being shown
			setBottomMenuVisible(false);
			setSensorVisible(false);
			setNotificationVisible(false);
			setSettingsVisible(false);
			return;
		}
		QuestionnaireManager questionnaireManager = AppComponents.get(
				QuestionnaireManager.class);
		// While a questionnaire question is current, only the settings icon stays visible, so the
		// settings menu can still be reached.
		if (questionnaireManager.getCurrentQuestion() != null) {
			// A questionnaire is being shown
			setBottomMenuVisible(false);
			setSensorVisible(false);
			setNotificationVisible(false);
			setSettingsVisible(true);
			return;
		}
		setBottomMenuVisible(true);

		// With no checked item, both the sensor and the notification views are shown; otherwise
		// the item's top-icon visibility decides each one separately.
		MainMenuIconInfo checkedItem = bottomMenu.getCheckedItem();
		setSensorVisible(
				checkedItem == null || checkedItem.getTopIconVisibility().isSensorVisible()
		);
		setNotificationVisible(checkedItem == null ||
				checkedItem.getTopIconVisibility().isNotificationVisible());
		setSettingsVisible(true);
	}

	private void setBottomMenuVisible(boolean visible) {
		if (visible) {
			bottomMenu.setVisibility(View.VISIBLE);
			bottomMenuShadow.setVisibility(View.VISIBLE);
			// Icons are refreshed only when the panel is made visible.
			bottomMenu.updateIcons();
		}
		else {
			bottomMenu.setVisibility(View.GONE);
			bottomMenuShadow.setVisibility(View.GONE);
		}
	}

	private void setSensorVisible(boolean visible) {
		SensorViewController sensorViewController = activity
				.getSensorViewController();
		// When the activity has no sensor view controller, sensor visibility is left unchanged.
		if (sensorViewController != null) {
			sensorViewController.setInvisible(!visible);
		}
	}

	private void setNotificationVisible(boolean visible) {
		notificationView.setVisibility(visible ? View.VISIBLE : View.GONE);

		// The tint is reapplied from the project colour on every call, whether or not the view is
		// being shown.
		int textColor = ProjectViewUtils.getProjectColor(activity, "widget_text");
		notificationBell.setImageTintList(ColorStateList.valueOf(textColor));
		notificationBell.invalidate();
	}

	private void setSettingsVisible(boolean visible) {
		settingsIcon.setVisibility(visible ? View.VISIBLE : View.GONE);

		int textColor = ProjectViewUtils.getProjectColor(activity, "widget_text");
		settingsIcon.setImageTintList(ColorStateList.valueOf(textColor));
		settingsIcon.invalidate();
	}

	private void onBottomIconClick(MainMenuIconInfo iconInfo) {
		// The sensor view is updated and the settings menu closed before any handler runs, so a
		// handler always starts with the menu closed.
		updateSensorViewVisible(iconInfo);
		closeSettings();
		// "home" is reserved: it loads the main fragment chosen for the current state instead of
		// calling a registered handler. A name with no handler does nothing.
		if (iconInfo.getName().equals("home")) {
			doOpenHome();
		}
		else {
			Runnable runnable = bottomIconHandlers.get(iconInfo.getName());
			if (runnable != null) runnable.run();
		}
	}

	private void updateSensorViewVisible(MainMenuIconInfo iconInfo) {
		SensorViewController controller = activity.getSensorViewController();
		if (controller == null) return;
		// Home always shows the sensor view; other items follow their own top-icon setting.
		if (iconInfo.getName().equals("home")) {
			controller.setInvisible(false);
		}
		else {
			controller.setInvisible(
					!iconInfo.getTopIconVisibility().isSensorVisible()
			);
		}
	}

	private void onSettingsClick() {
		if (!activity.getMenuFragment().isMenuOpen()) {
			openSettings();
		}
		else {
			closeSettings();
		}
	}

	public void openSettings() {
		MenuFragment menuFragment = activity.getMenuFragment();
		// Opening and closing both return early when the menu is already in the requested state,
		// so repeated calls don't recompute visibility.
		if (menuFragment.isMenuOpen()) return;
		menuFragment.openMenu();
		updateMenuVisibility();
	}

	public void closeSettings() {
		MenuFragment menuFragment = activity.getMenuFragment();
		if (!menuFragment.isMenuOpen()) return;
		menuFragment.closeMenu();
		updateMenuVisibility();
		// Only closing asks the screen manager to update the screen, after visibility has been
		// recomputed.
		activity.getScreenManager().updateScreen();
	}

	private void doOpenHome() {
		// Home is ignored while an app content view covers the main fragment.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			return;
		}
		Class fragmentClass =
				ScreenManager.getMainFragmentForState(activity);
		activity.getMainFragment().loadFragment(fragmentClass);
	}

	private void updateNotifications() {
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			notificationDot.setVisibility(View.GONE);
			return;
		}
		DateTime now = new DateTime();
		// The dot shows when at least one home-agent notification is active at the current time,
		// and it is hidden whenever the main fragment is not visible.
		if (AppComponents.get(
				ProjectNotificationManager.class
		).findActiveNotificationsWithClassId(
				new HomeAgentNotificationClass().getNotificationClassId(), now)
				.isEmpty()) {
			notificationDot.setVisibility(View.GONE);
		}
		else {
			notificationDot.setVisibility(View.VISIBLE);
		}
	}
}
