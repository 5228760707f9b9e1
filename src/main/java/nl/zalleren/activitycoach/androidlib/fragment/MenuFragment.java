/*
 * Controls the main menu panel. Whether the activity's menu container view is VISIBLE is the only
 * record of whether the menu is open. openMenu shows the container and places a new
 * MainMenuFragment child in the menu list. closeMenu pops the child back stack, removes every
 * child and hides the container. Incoming intents are unpacked into URIs. A URI that
 * MainMenuFragment accepts first opens the settings through the ScreenManager and is then passed
 * to each MainMenuFragment child.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.AppComponents;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.URLReceiver;
import nl.zalleren.activitycoach.androidlib.fragment.menu.MainMenuFragment;

/**
 * Fragment which shows the main menu.
 */
public class MenuFragment extends ActivityCoachFragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_menu, container, false);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The anonymous URLReceiver passes any URI it gets from the intent to onNewCallbackIntent.
		// The boolean it returns reports whether that URI was handled.
		new URLReceiver() {
			@Override
			protected boolean receiveUri(Uri uri) {
				return onNewCallbackIntent(uri);
			}
		}.receive(intent);
	}

	private boolean onNewCallbackIntent(Uri uri) {
		// A URI that MainMenuFragment rejects is reported as unhandled and leaves the screen
		// unchanged.
		if (!MainMenuFragment.canProcessCallbackIntent(getContext(), uri)) {
			return false;
		}
		// First open the settings
		MainActivity activity = (MainActivity)getActivity();
		ScreenManager screenManager = activity.getScreenManager();
		screenManager.openSettings();
		// Then process the intent for the main menu fragments
		for (Fragment fragment : getChildFragmentManager().getFragments()) {
			if (!(fragment instanceof MainMenuFragment)) continue;
			((MainMenuFragment)fragment).onNewCallbackIntent(uri);
		}
		return true;
	}

	/**
	 * Open the main menu. Does nothing if the menu is already open.
	 */
	public void openMenu() {
		View menuContainer = getActivity().findViewById(R.id.menu_container);
		// Returning early makes repeated calls harmless, so a second openMenu neither recreates
		// the menu fragment nor logs again.
		if (menuContainer.getVisibility() == View.VISIBLE) return;

		closeMenu();

		AppComponents.getLogger("ActivityCoach").info("Open main menu");

		menuContainer.setVisibility(View.VISIBLE);
		MainMenuFragment fragment = new MainMenuFragment();
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.replace(R.id.fragment_menu_list, fragment);
		// commitNow applies the replace synchronously, so the menu fragment exists as soon as
		// openMenu returns.
		tx.commitNow();
	}

	/**
	 * Check whether the main menu is open.
	 *
	 * @return true if the main menu is open or false otherwise
	 */
	public boolean isMenuOpen() {
		View menuContainer = getActivity().findViewById(R.id.menu_container);
		return menuContainer.getVisibility() == View.VISIBLE;
	}

	/**
	 * Close the main menu.
	 */
	public void closeMenu() {
		View menuContainer = getActivity().findViewById(R.id.menu_container);
		if (menuContainer.getVisibility() != View.VISIBLE) return;

		AppComponents.getLogger("ActivityCoach").info("Close main menu");

		FragmentManager fm = getChildFragmentManager();
		while (fm.getBackStackEntryCount() != 0) {
			// popBackStackImmediate returns false when nothing could be popped. The break stops
			// the loop from spinning on a stack it can't shrink.
			if (!fm.popBackStackImmediate()) break;
		}
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null && !fragments.isEmpty()) {
			FragmentTransaction tx = fm.beginTransaction();
			for (Fragment fragment : fragments) {
				if (fragment != null) tx.remove(fragment);
			}
			// The removal is committed synchronously so that the children are gone before the
			// container is hidden.
			tx.commitNow();
		}

		menuContainer.setVisibility(View.GONE);
	}

	@Override
	protected boolean isLogResumePause() {
		return false;
	}

}
