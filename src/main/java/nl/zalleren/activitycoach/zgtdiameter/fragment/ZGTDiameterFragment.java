/*
 * Hosts the project main screen and picks the child shown in zgtdiameter_fragment_container: a
 * WaitFragment while ZGTDiameterState is not loaded, then ZGTDiameterMainFragment. On resume it
 * registers a local broadcast receiver for notification updates and, if needed, posts a job to
 * load the state; both lead to updateFragment, and onPause undoes both. It adds three bottom menu
 * items whose clicks go to the main child. A dialogue can temporarily replace the child, and on
 * close the remembered class is shown again; that class is kept by name in the saved instance
 * state.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.schedule.Job;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.MainMenuController;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.WaitFragment;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.MainMenuIconInfo;
import nl.zalleren.activitycoach.androidlib.view.MainMenuTopIconVisibility;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterStateLoader;

public class ZGTDiameterFragment extends ActivityCoachFragment {
	/**
	 * Concatenating a Class uses its toString, so the key starts with "class " followed by the
	 * full class name.
	 */
	private static final String STATE_KEY_CURRENT_FRAGMENT_CLASS =
			ZGTDiameterFragment.class + "_currentFragmentClass";

	/**
	 * Class of the last child chosen by updateFragment. Opening a dialogue leaves it unchanged, so
	 * onCloseDialogueFragment can rebuild that child.
	 */
	private Class<? extends ActivityCoachFragment> currentFragment = null;

	private Job loadStateJob = null;
	private BroadcastReceiver broadcastReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Restores the remembered child class by name; a name that no longer resolves throws a
		// RuntimeException.
		if (savedInstanceState != null && savedInstanceState.containsKey(
				STATE_KEY_CURRENT_FRAGMENT_CLASS)) {
			String currentFragmentStr = savedInstanceState.getString(
					STATE_KEY_CURRENT_FRAGMENT_CLASS);
			try {
				currentFragment = Class.forName(currentFragmentStr)
						.asSubclass(ActivityCoachFragment.class);
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}

		return inflater.inflate(R.layout.fragment_zgtdiameter, container,
				false);
	}

	@Override
	public void onStartPostInit() {
		super.onStartPostInit();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return;

		MainMenuController mainMenuController =
				((MainActivity) getActivity()).getScreenManager()
						.getMainMenuController();
		MainMenuTopIconVisibility menuTopIconVisibility;

		// Create activity menu item
		menuTopIconVisibility = new MainMenuTopIconVisibility();
		menuTopIconVisibility.setSettingsVisible(true);
		menuTopIconVisibility.setNotificationVisible(true);
		menuTopIconVisibility.setSensorVisible(true);
		mainMenuController.createBottomMenuItem(new MainMenuIconInfo(
				"activity", R.drawable.icon_menu_activity,
				menuTopIconVisibility), this::onMenuActivityClick);

		// Create glucose menu item
		menuTopIconVisibility = new MainMenuTopIconVisibility();
		menuTopIconVisibility.setSettingsVisible(true);
		menuTopIconVisibility.setNotificationVisible(true);
		menuTopIconVisibility.setSensorVisible(false);
		mainMenuController.createBottomMenuItem(new MainMenuIconInfo(
				"glucose", R.drawable.icon_menu_glucose,
				menuTopIconVisibility), this::onMenuGlucoseClick);

		// Create food menu item
		menuTopIconVisibility = new MainMenuTopIconVisibility();
		menuTopIconVisibility.setSettingsVisible(true);
		menuTopIconVisibility.setNotificationVisible(true);
		menuTopIconVisibility.setSensorVisible(false);
		mainMenuController.createBottomMenuItem(new MainMenuIconInfo(
				"food", R.drawable.icon_menu_food,
				menuTopIconVisibility), this::onMenuFoodClick);
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();

		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return;

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateFragment();
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		LocalBroadcastManager localBroadcastMgr =
				LocalBroadcastManager.getInstance(context);
		localBroadcastMgr.registerReceiver(broadcastReceiver, intentFilter);

		// Runs before any loading starts, so the WaitFragment appears at once while the state is
		// still missing.
		updateFragment();

		if (ZGTDiameterState.getInstance() != null) {
			// ZGTDiameterState was already loaded
			return;
		}
		loadStateJob = ZGTDiameterStateLoader.postLoadState(context,
				new LoadStateListener());
	}

	@Override
	public void onPause() {
		if (broadcastReceiver != null) {
			LocalBroadcastManager localBroadcastMgr =
					LocalBroadcastManager.getInstance(getContext());
			localBroadcastMgr.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		// Cancels an unfinished load; if the state is still null, the next resume posts a new job.
		if (loadStateJob != null) {
			ZGTDiameterStateLoader.cancel(loadStateJob);
			loadStateJob = null;
		}

		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentFragment != null) {
			outState.putString(STATE_KEY_CURRENT_FRAGMENT_CLASS,
					currentFragment.getName());
		}
	}

	private void onLoadState() {
		updateFragment();
	}

	public void openDialogueFragment(ZGTDiameterDialogueFragment dialogue) {
		showFragment(dialogue);
	}

	/**
	 * Shows a fresh instance of the remembered class in place of the dialogue.
	 */
	public void onCloseDialogueFragment() {
		showFragment(newInstance(currentFragment));
	}

	/**
	 * Returns early when the screen is not visible (null) or the class has not changed, so
	 * repeated broadcasts do not rebuild the same child.
	 */
	private void updateFragment() {
		Class<? extends ActivityCoachFragment> fragmentClass =
				getFragmentForState();
		if (fragmentClass == null)
			return;
		if (fragmentClass.equals(currentFragment))
			return;

		currentFragment = fragmentClass;
		ActivityCoachFragment fragment = newInstance(fragmentClass);
		showFragment(fragment);
	}

	private void showFragment(ActivityCoachFragment newFragment) {
		MainFragment mainFragment = ((MainActivity) getActivity())
				.getMainFragment();
		// Children live in the main fragment's child manager, not this fragment's. Every child
		// except this one is removed before the new one is added.
		removeChildFragments(mainFragment, true,
				(fragment) -> fragment != this);
		FragmentTransaction fragmentTr = mainFragment.getChildFragmentManager()
				.beginTransaction();
		fragmentTr.add(R.id.zgtdiameter_fragment_container, newFragment);
		fragmentTr.commit();
	}

	private Class<? extends ActivityCoachFragment> getFragmentForState() {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext()))
			return null;

		ZGTDiameterState state = ZGTDiameterState.getInstance();
		if (state == null)
			return WaitFragment.class;
		return ZGTDiameterMainFragment.class;
	}

	/**
	 * A click is ignored while no ZGTDiameterMainFragment is present, for example while the
	 * WaitFragment or a dialogue is shown.
	 */
	private void onMenuActivityClick() {
		ZGTDiameterMainFragment fragment = findMainFragment();
		if (fragment == null)
			return;
		fragment.onMenuActivityClick();
	}

	private void onMenuGlucoseClick() {
		ZGTDiameterMainFragment fragment = findMainFragment();
		if (fragment == null)
			return;
		fragment.onMenuGlucoseClick();
	}

	private void onMenuFoodClick() {
		ZGTDiameterMainFragment fragment = findMainFragment();
		if (fragment == null)
			return;
		fragment.onMenuFoodClick();
	}

	private ZGTDiameterMainFragment findMainFragment() {
		return ((MainActivity) getActivity()).getMainFragment()
				.findFragmentForClass(ZGTDiameterMainFragment.class);
	}

	/**
	 * Only success is handled: it calls updateFragment to swap WaitFragment for the main child. A
	 * failed load leaves the WaitFragment in place.
	 */
	private class LoadStateListener extends DatabaseJobAdapter<ZGTDiameterState> {
		@Override
		public void onSuccess(DatabaseJob<ZGTDiameterState> job,
				ZGTDiameterState result) {
			onLoadState();
		}
	}
}
