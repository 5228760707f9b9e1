/*
 * Builds the settings menu as a header plus a scrolling vertical list of option rows, and opens a
 * child screen on top of the menu when a row is tapped. The personal-information row starts
 * hidden; updateUserProfile fills and shows it on resume and again whenever a profile-changed
 * broadcast arrives, until onPause unregisters the receiver. Project rows are added only after the
 * first project sync, and the logout row only while a user id is set. Every child screen is added
 * to the back stack under one shared name, so openOptionFragment can pop them all in one step
 * before opening the screen a callback intent needs. Logging out clears credentials, project data
 * and the log directory, then refreshes the screen manager.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.dialog.LogoutDialogFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.activitycoach.androidlib.service.StorageSpaceLogger;
import nl.zalleren.activitycoach.androidlib.view.BackgroundImage;
import nl.zalleren.activitycoach.androidlib.view.MenuTitleValueOptionView;
import nl.zalleren.activitycoach.androidlib.view.builder.BackgroundImageBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.FrameLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ImageViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.LinearLayoutBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.TextViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.builder.ViewBuilder;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;
import nl.zalleren.r2d2.client.sensor.BaseSensor;

import org.slf4j.Logger;

/**
 * The Settings menu screen fragment.
 */
public class MainMenuFragment extends ActivityCoachFragment {
	/**
	 * Name given to every back stack entry this menu adds, so a single inclusive pop by this name
	 * removes all option screens opened from here.
	 */
	private static final String FRAGMENT_BACK_NAME = "MainMenuFragment";

	/**
	 * Registered in onResumePostInit and set back to null in onPause, so null means no receiver is
	 * registered.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Personal-information row; kept as a field so updateUserProfile can change its value and
	 * visibility after the view is built.
	 */
	private MenuTitleValueOptionView userOptionView;
	/**
	 * Vertical container inside the scroll view that addOption appends rows to.
	 */
	private LinearLayout listView;
	/**
	 * Converts resource sizes to screen pixels for row margins; it must be set before the first
	 * addOption call.
	 */
	private ScaledViewUtils scaleUtils;

	@Override
	public void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout container, Bundle savedInstanceState) {
		// Builds a back button over a vertical box; the box holds a centred icon-and-title header
		// above a weighted frame that takes up the remaining height.
		Context context = getContext();

		FrameLayoutBuilder selfBuilder = new FrameLayoutBuilder(container);

		ImageView backButton = ImageViewBuilder.create(context)
				.applyStyle(ImageViewBuilder.STYLE_BACK_BUTTON)
				.getView();
		backButton.setOnClickListener(v -> onBackClick());
		selfBuilder.addView(backButton);

		LinearLayoutBuilder vBoxBuilder =
				LinearLayoutBuilder.createVertical(context)
						.setSizeMatchMatch();
		selfBuilder.addView(vBoxBuilder.getView());

		LinearLayoutBuilder hBoxBuilder =
				LinearLayoutBuilder.createHorizontal(context, false)
						.setSizeWrapWrap()
						.setScaledMargin(0f, 32f, 0f, 12f)
						.setLayoutGravity(Gravity.CENTER_HORIZONTAL);
		vBoxBuilder.addView(hBoxBuilder.getView());

		ImageView imageView = (ImageView) ImageViewBuilder.create(context)
				.setScaledSize(34f, 27f)
				.setScaledMargin(0f, 9f, 0f, 0f)
				.setLayoutGravity(Gravity.TOP)
				.setImageResource(R.drawable.icon_settings_header)
				.setImageTintResource("default_blue")
				.getView();
		hBoxBuilder.addView(imageView);

		ScaledTextView textView = (ScaledTextView) TextViewBuilder.create(context)
				.setSizeWrapWrap()
				.applyStyle(TextViewBuilder.STYLE_HEADER_2_TEXT)
				.setScaledMargin(12f, 0f, 0f, 0f)
				.setTextColorResource("default_blue")
				.getView();
		textView.setText(I18n.t(context, "settings"));
		hBoxBuilder.addView(textView);

		// Height 0 with weight 1 lets this frame fill whatever the header leaves, so the scroll
		// view below gets a bounded height.
		FrameLayoutBuilder selfFrameLayoutBuilder = FrameLayoutBuilder
				.create(context)
				.setSize(ViewBuilder.MATCH_PARENT, 0)
				.setWeight(1f);
		vBoxBuilder.addView(selfFrameLayoutBuilder.getView());

		// Tinted background image pinned to the bottom of the frame, drawn beneath the scroll view
		// that is added to the same frame later.
		LinearLayoutBuilder vBoxSelfBuilder1 =
				LinearLayoutBuilder.createVertical(context)
						.setSizeMatchWrap()
						.setLayoutGravity(Gravity.BOTTOM);
		selfFrameLayoutBuilder.addView(vBoxSelfBuilder1.getView());

		BackgroundImage backgroundImage = (BackgroundImage)
				BackgroundImageBuilder.createTinted(context)
						.getView();
		vBoxSelfBuilder1.addView(backgroundImage);

		ViewBuilder viewBuilder = ViewBuilder.create(context)
				.setScaledSize(ViewBuilder.MATCH_PARENT, 20f);
		viewBuilder.setBackgroundTinted();
		vBoxSelfBuilder1.addView(viewBuilder.getView());

		ScrollView scrollView = new ScrollView(context);
		new ViewBuilder(scrollView).setSizeMatchMatch();
		selfFrameLayoutBuilder.addView(scrollView);

		LinearLayoutBuilder vBoxSelfBuilder2 =
				LinearLayoutBuilder.createVertical(context)
						.setSizeMatchWrap()
						.setScaledPadding(0f, 0f, 0f, 10f);
		listView = vBoxSelfBuilder2.getView();
		scrollView.addView(listView);

		// Created before any addOption call, because addOption reads it to scale the bottom
		// margin.
		scaleUtils = new ScaledViewUtils(context);
		AppState appState = AppState.getInstance();
		Resources resources = getResources();

		Drawable personDrawable = ResourcesCompat.getDrawable(
				resources, R.drawable.icon_settings_person, null);
		// Starts with an empty value and hidden; updateUserProfile sets the shown name and makes
		// it visible when a user id exists.
		TitleValueOption personTitleValueOption = new TitleValueOption(context,
				personDrawable, I18n.ts(context, "personal_information"), "");
		personTitleValueOption.setOnClickListener(v -> onPersonalInfoClick());
		userOptionView =
				(MenuTitleValueOptionView) personTitleValueOption.getView(null);
		userOptionView.setVisibility(View.GONE);
		addOption(userOptionView);

		// Project rows read the current project, so they are only added once the initial project
		// sync has happened.
		if (appState.isInitialProjectSync()) {
			addProjectOptions();
		}

		String version = getCurrentVersion();
		Drawable versionDrawable = ResourcesCompat.getDrawable(
				resources, R.drawable.icon_settings_version, null);
		SimpleOption versionOption = new SimpleOption(context, versionDrawable,
				I18n.ts(context, "version") + " " + version);
		addOption(versionOption.getView(null));

		// Logout row is only offered while a user id is set; this is checked once when the view is
		// built.
		if (appState.getUserid() != null) {
			Drawable logoutDrawable = ResourcesCompat.getDrawable(
					resources, R.drawable.icon_settings_logout, null);
			SimpleOption logoutOption = new SimpleOption(context, logoutDrawable,
					I18n.ts(context, "log_out"));
			logoutOption.setOnClickListener(v -> onSignOutClick());
			addOption(logoutOption.getView(null));
		}
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();

		Context context = getContext();
		// Receiver is recreated and registered on each resume and removed in onPause, so profile
		// updates only reach the row while the fragment is resumed.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateUserProfile();
			}
		};
		IntentFilter intentFilter = new IntentFilter("nl.zalleren.activitycoach.USER_PROFILED_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, intentFilter);

		// Refreshes right away, because a profile change broadcast before this resume was not
		// received.
		updateUserProfile();
	}

	@Override
	public void onPause() {
		Context context = getContext();
		// Guard keeps a pause without a matching resume from unregistering a receiver that was
		// never registered.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	/**
	 * Chooses the row's text: the user's real name when a profile exists and gives one, otherwise
	 * the account email. With no user id the row is cleared and hidden.
	 */
	private void updateUserProfile() {
		AppState appState = AppState.getInstance();
		if (appState.getUserid() == null) {
			userOptionView.setValue("");
			userOptionView.setVisibility(View.GONE);
			return;
		}
		User userProfile = appState.getUserProfile(appState.getUserid());
		String realName = (userProfile != null) ? userProfile.toRealName() : null;

		String email = appState.getEmail();
		// When the domain is to be hidden, only the part before the first '@' is shown, so
		// "name@host" becomes "name".
		if (PersonalInfoMenuFragment.hideEmailDomain(email)) {
			email = email.substring(0, email.indexOf('@'));
		}

		String title = (realName != null) ? realName : email;
		userOptionView.setValue(title);
		userOptionView.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads versionName from this app's own package info and turns the checked lookup exception
	 * into an unchecked one.
	 */
	private String getCurrentVersion() {
		Context context = getContext();
		PackageInfo pinfo;
		try {
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Can't get package info: " + e.getMessage(), e);
		}
		return pinfo.versionName;
	}

	/**
	 * Check whether this fragment or a child fragment can process the callback
	 * intent.
	 *
	 * @param context the Android context
	 * @param intent the callback intent
	 * @return true if the callback intent can be processed by this fragment or
	 * one of its children, or false otherwise
	 */
	public static boolean canProcessCallbackIntent(Context context, Uri intent) {
		// Paired devices are checked first, so an intent both children accept goes to the devices
		// screen, matching the order in onNewCallbackIntent.
		if (PairedDevicesMenuFragment.canProcessCallbackIntent(context, intent)) {
			return true;
		} else if (PairedAccountsMenuFragment.canProcessCallbackIntent(context, intent)) {
			return true;
		}
		return false;
	}

	/**
	 * Notify this fragment and its child fragments of a new callback intent.
	 *
	 * @param intent a callback intent
	 */
	public void onNewCallbackIntent(Uri intent) {
		// Opens or reuses the child screen that accepts the intent and passes the intent on to it.
		// An intent neither child accepts is ignored.
		if (PairedDevicesMenuFragment.canProcessCallbackIntent(getContext(), intent)) {
			PairedDevicesMenuFragment fragment = openOptionFragment(
					PairedDevicesMenuFragment.class);
			fragment.onNewCallbackIntent(this, intent);
		} else if (PairedAccountsMenuFragment.canProcessCallbackIntent(getContext(), intent)) {
			PairedAccountsMenuFragment fragment = openOptionFragment(
					PairedAccountsMenuFragment.class);
			fragment.onNewCallbackIntent(this, intent);
		}
	}

	/**
	 * Returns the child screen of the given class if the menu fragment's child manager already
	 * holds one, leaving the back stack unchanged. Otherwise it pops every entry this menu added,
	 * closing any other open option screen, and adds a new instance. The cast is unchecked but
	 * holds, because newInstance is given fragmentClass.
	 */
	@SuppressWarnings("unchecked")
	private <T extends ActivityCoachFragment> T openOptionFragment(Class<T> fragmentClass) {
		MainActivity activity = (MainActivity) getActivity();
		FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
		for (Fragment fragment : fragmentManager.getFragments()) {
			if (fragmentClass.isInstance(fragment)) return fragmentClass.cast(fragment);
		}
		// Inclusive pop by the shared name removes the oldest entry with that name and every entry
		// above it.
		fragmentManager.popBackStackImmediate(FRAGMENT_BACK_NAME,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

		ActivityCoachFragment fragment = ActivityCoachFragment.newInstance(fragmentClass);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_menu_list, fragment);
		fragmentTransaction.addToBackStack(FRAGMENT_BACK_NAME);
		fragmentTransaction.commit();
		return (T) fragment;
	}

	/**
	 * Adds rows in a fixed order: paired devices and paired accounts only when their screens
	 * support at least one sensor, data sharing only when the project has module tables, and then
	 * every menu item the project's UI supplies. It needs a current project in AppState.
	 */
	private void addProjectOptions() {
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		BaseProject project = ProjectRepository.findProjectByCode(projectCode);
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(projectCode);
		Context context = getContext();
		Resources resources = getResources();

		if (!PairedDevicesMenuFragment.getSupportedSensors(context).isEmpty()) {
			Drawable deviceDrawable = ResourcesCompat.getDrawable(
					resources, R.drawable.icon_settings_devices, null);
			SimpleOption deviceOption = new SimpleOption(context, deviceDrawable,
					I18n.ts(context, "paired_devices"));
			deviceOption.setOnClickListener(v -> onPairedDevicesClick());
			addOption(deviceOption.getView(null));
		}

		if (!PairedAccountsMenuFragment.getSupportedSensors(context).isEmpty()) {
			Drawable accountDrawable = ResourcesCompat.getDrawable(
					resources, R.drawable.icon_settings_paired_account, null);
			SimpleOption pairedAccountOption = new SimpleOption(context,
					accountDrawable, I18n.ts(context, "paired_accounts"));
			pairedAccountOption.setOnClickListener(v -> onPairedAccountsClick());
			addOption(pairedAccountOption.getView(null));
		}

		if (!project.getModuleTables().isEmpty()) {
			Drawable dataDrawable = ResourcesCompat.getDrawable(
					resources, R.drawable.icon_settings_data_sharing, null);
			SimpleOption dataSharingOption = new SimpleOption(context,
					dataDrawable, I18n.ts(context, "data_sharing"));
			dataSharingOption.setOnClickListener(v -> onDataSharingClick());
			addOption(dataSharingOption.getView(null));
		}

		for (MainMenuOption option : projectUI.getMainMenuItems(context)) {
			addOption(option.getView(null));
		}
	}

	/**
	 * Each row spans the full width and gets a bottom margin from a dimension resource, converted
	 * through scaleUtils and rounded to whole pixels.
	 */
	private void addOption(View view) {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		float bottomMargin = getResources().getDimension(R.dimen.settings_option_bottom_margin);
		layoutParams.bottomMargin = Math.round(scaleUtils.sizeResPxToScreenPx(bottomMargin));
		listView.addView(view, layoutParams);
	}

	/**
	 * Closes the whole settings screen through the screen manager instead of popping a back stack
	 * entry.
	 */
	private void onBackClick() {
		MainActivity activity = (MainActivity) getActivity();
		activity.getScreenManager().closeSettings();
	}

	private void onPersonalInfoClick() {
		// The fragment change is passed to postClickHandler rather than done directly in the click
		// listener; the paired-devices, paired-accounts and data-sharing rows use the same
		// pattern.
		postClickHandler(this::performPersonalInfoClick);
	}

	/**
	 * Adds the screen over the menu list container without removing the menu, and records a back
	 * stack entry under the shared name so Back or openOptionFragment can remove it.
	 */
	private void performPersonalInfoClick() {
		MainActivity activity = (MainActivity) getActivity();
		FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_menu_list, new PersonalInfoMenuFragment());
		fragmentTransaction.addToBackStack(FRAGMENT_BACK_NAME);
		fragmentTransaction.commit();
	}

	private void onPairedDevicesClick() {
		postClickHandler(this::performPairedDevicesClick);
	}

	private void performPairedDevicesClick() {
		MainActivity activity = (MainActivity) getActivity();
		FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_menu_list, new PairedDevicesMenuFragment());
		fragmentTransaction.addToBackStack(FRAGMENT_BACK_NAME);
		fragmentTransaction.commit();
	}

	private void onPairedAccountsClick() {
		postClickHandler(this::performPairedAccountsClick);
	}

	private void performPairedAccountsClick() {
		MainActivity activity = (MainActivity) getActivity();
		FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_menu_list, new PairedAccountsMenuFragment());
		fragmentTransaction.addToBackStack(FRAGMENT_BACK_NAME);
		fragmentTransaction.commit();
	}

	private void onDataSharingClick() {
		postClickHandler(this::performDataSharingClick);
	}

	private void performDataSharingClick() {
		MainActivity activity = (MainActivity) getActivity();
		FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.add(R.id.fragment_menu_list, new DataSharingMenuFragment());
		fragmentTransaction.addToBackStack(FRAGMENT_BACK_NAME);
		fragmentTransaction.commit();
	}

	/**
	 * With no project there is nothing to confirm, so logout finishes at once. Otherwise a logout
	 * dialog is shown and calls onLogoutReady afterwards.
	 */
	private void onSignOutClick() {
		Runnable signOutRunnable = this::onLogoutReady;
		AppState appState = AppState.getInstance();
		if (appState.getProject() == null) {
			signOutRunnable.run();
		} else {
			MainActivity activity = (MainActivity) getActivity();
			FragmentManager fragmentManager = activity.getMenuFragment().getChildFragmentManager();
			LogoutDialogFragment fragment = new LogoutDialogFragment();
			fragment.setPostLogout(signOutRunnable);
			fragment.show(fragmentManager, "logout");
		}
	}

	/**
	 * Clears local state in order: it captures the project code, user id and linked sensors,
	 * clears credentials, clears project data when a project was set, clears the log directory,
	 * logs storage use, and finally refreshes strings and the screen.
	 */
	private void onLogoutReady() {
		Logger logger = AppComponents.getLogger(this.getClass().getSimpleName());
		logger.info("Logout ready");

		MainActivity activity = (MainActivity) getActivity();

		AppState appState = AppState.getInstance();
		String projectCode = (appState.getProject() == null) ? null :
				appState.getProject().getCode();
		String userid = appState.getUserid();
		// Project code, user id and linked sensors are read before clearCredentials so they are
		// still available for clearing project data; the sensor list is copied into a new
		// ArrayList first.
		List<LinkedSensor> linkedSensors = new ArrayList<>(appState.getLinkedSensors());
		appState.clearCredentials(activity);
		logger.info("Cleared credentials from app state");
		if (projectCode != null) {
			clearProjectData(projectCode, userid, linkedSensors);
		}
		clearUserData();

		StorageSpaceLogger storageSpaceLogger = new StorageSpaceLogger(getContext());
		storageSpaceLogger.runFilesDatabases();

		// Project strings are refreshed before settings close and the screen updates, so the next
		// screen is shown with the strings of the new state.
		ScreenManager screenManager = activity.getScreenManager();
		screenManager.updateProjectStrings();
		screenManager.closeSettings();
		screenManager.updateScreen();
	}

	/**
	 * Unloads the project UI, then each linked sensor, then tells the sensor UI of each project
	 * sensor that the project is unloading, then the notification manager. Only after that does it
	 * clear local storage. Returns whether the storage clear succeeded.
	 */
	private boolean clearProjectData(String projectCode, String userid,
			List<LinkedSensor> linkedSensors) {
		Logger appLogger = AppComponents.getLogger("ActivityCoach");
		Context context = getContext();
		BaseProjectUI projectUI = ProjectUIRepository.findProjectByCode(projectCode);
		projectUI.unloadProject(context);
		appLogger.info("Unloaded project state: " + projectCode);

		for (LinkedSensor linkedSensor : linkedSensors) {
			SensorUIRepository.findSensor(linkedSensor.getSensor())
					.unloadSensor(context);
			appLogger.info("Unloaded sensor state: " + linkedSensor.getSensor());
		}

		for (BaseSensor projectSensor : projectUI.getProjectSensors(context, userid)) {
			SensorUIRepository.findSensor(projectSensor.getProduct())
					.onUnloadProject(context);
		}

		ProjectNotificationManager notificationManager = AppComponents.get(ProjectNotificationManager.class);
		notificationManager.onUnloadProject(context, projectCode);

		boolean success = AppInit.clearLocalStorage(context);
		if (success) {
			appLogger.info("Cleared project data");
		}
		return success;
	}

	/**
	 * Empties the "log" directory under the app's files dir. An IOException is logged and makes
	 * the result false instead of being thrown.
	 */
	private boolean clearUserData() {
		Logger appLogger = AppComponents.getLogger("ActivityCoach");
		boolean success = true;

		Context context = getContext();

		File logDir = new File(context.getFilesDir(), "log");
		try {
			FileUtils.clearDirectory(logDir);
			appLogger.info("Cleared log directory");
		} catch (IOException e) {
			success = false;
			appLogger.error("Can't clear log directory: " + e.getMessage(), e);
		}

		if (success) {
			appLogger.info("Cleared user data");
		}
		return success;
	}

}
