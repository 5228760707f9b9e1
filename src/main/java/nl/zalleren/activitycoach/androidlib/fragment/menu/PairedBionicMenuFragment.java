/*
 * Shows the linked Bionic account, with buttons to pair it again or to unpair it. While resumed,
 * it listens for the linked-sensors-changed broadcast and leaves the screen once AppState no
 * longer holds a Bionic link. Unpairing runs through a LinkedSensorSaver kept in a field. While
 * that field is non-null, both button actions are blocked. The listener clears the field on
 * success or error, and onPause cancels and clears it.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MenuFragment;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic.SetupBionicFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * A menu fragment for viewing the paired Bionic account details.
 */
public class PairedBionicMenuFragment extends ActivityCoachFragment {
	/**
	 * The broadcast receiver for the linked sensors changed broadcast
	 * action.
	 */
	private BroadcastReceiver broadcastReceiver;
	/**
	 * The linked sensor saver that performs the action of assigning or
	 * unlinking a device account. If the value is not null an action is in
	 * progress.
	 */
	private LinkedSensorSaver linkedSensorSaver = null;

	/**
	 * Texts and click handlers are set only after the initial project sync. Before that, the
	 * buttons have no handlers.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu_paired_bionic,
				container, false);
		if (!AppState.getInstance().isInitialProjectSync()) {
			// App shouldn't be running
			return view;
		}
		Context context = getContext();
		view.findViewById(R.id.back).setOnClickListener(v -> onBackClick());
		((TextView)view.findViewById(R.id.header)).setText(
				I18n.t(context, "settings"));
		((TextView)view.findViewById(R.id.subheader)).setText(
				I18n.t(context, "paired_devices"));
		Button pairButton = view.findViewById(R.id.pair_button);
		pairButton.setText(I18n.t(context, "pair_account_again"));
		pairButton.setOnClickListener(v -> onPairClick());
		Button unpairButton = view.findViewById(R.id.unpair_button);
		unpairButton.setText(I18n.t(context, "unpair_account"));
		unpairButton.setOnClickListener(v -> onUnpairClick());
		return view;
	}

	/**
	 * Calling updateLinkView right away closes the screen on return if the link was removed while
	 * it was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!AppState.getInstance().isInitialProjectSync()) {
			// App shouldn't be running
			return;
		}
		Context context = getContext();
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateLinkView();
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(context);
		localBroadcastManager.registerReceiver(broadcastReceiver,
				intentFilter);
		updateLinkView();
	}

	@Override
	public void onPause() {
		Context context = getContext();
		if (broadcastReceiver != null) {
			LocalBroadcastManager localBroadcastManager =
					LocalBroadcastManager.getInstance(context);
			localBroadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		// Cancels a running unlink and clears the field. After resuming, a new pair or unpair
		// action can then start.
		if (linkedSensorSaver != null) {
			linkedSensorSaver.cancel();
			linkedSensorSaver = null;
		}
		super.onPause();
	}

	/**
	 * Acts only when the Bionic link is gone, by popping this screen. Nothing else on the screen
	 * depends on the link's details.
	 */
	private void updateLinkView() {
		LinkedSensor linkedSensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.BIONIC);
		if (linkedSensor == null) {
			// The device was unlinked, go back
			onBackClick();
			return;
		}
	}
	
	private void onBackClick() {
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		FragmentManager menuFragmentManager = menu.getChildFragmentManager();
		menuFragmentManager.popBackStack();
	}

	private void onPairClick() {
		postClickHandler(this::performPairClick);
	}

	/**
	 * Pops this screen and then pushes a new SetupBionicFragment, so going back from setup skips
	 * this screen. popBackStack and commit are both queued on the same manager and run in that
	 * order.
	 */
	private void performPairClick() {
		if (linkedSensorSaver != null) {
			// Already performing a link/unlink process
			return;
		}
		MainActivity mainActivity = (MainActivity)getActivity();
		MenuFragment menuFragment = mainActivity.getMenuFragment();
		SetupBionicFragment fragment = new SetupBionicFragment();
		FragmentManager menuFragmentManager = menuFragment.
				getChildFragmentManager();
		// Replace the paired account view with the setup account view in the
		// back stack
		menuFragmentManager.popBackStack();
		FragmentTransaction transaction =
				menuFragmentManager.beginTransaction();
		transaction.add(R.id.fragment_menu_list, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	private void onUnpairClick() {
		postClickHandler(this::performUnpairClick);
	}

	/**
	 * Looks up the link again at click time. If it is already gone, the screen just closes. The
	 * field is set before the request, so further taps are ignored until a result arrives.
	 */
	private void performUnpairClick() {
		if (linkedSensorSaver != null) {
			// Already performing a link/unlink process
			return;
		}
		LinkedSensor linkedSensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.BIONIC);
		if (linkedSensor == null) {
			onBackClick();
			return;
		}
		linkedSensorSaver = new LinkedSensorSaver(getContext());
		linkedSensorSaver.unlinkSensor(linkedSensor, new UnlinkListener());
	}

	/**
	 * Clears the field first so the user can retry after an error. The message is shown as a short
	 * toast.
	 */
	private void onUnlinkSensorError(CharSequence errorMessage) {
		linkedSensorSaver = null;
		MainActivity mainActivity = (MainActivity)getActivity();
		ToastManager.showToast(mainActivity, errorMessage, ToastManager.LENGTH_SHORT);
	}

	private void onUnlinkSuccess() {
		linkedSensorSaver = null;
		// Return to overview
		onBackClick();
	}

	/**
	 * A listener that is triggered when a sensor link or unlink event has
	 * finished successfully or failed with an error.
	 */
	private class UnlinkListener implements
			LinkedSensorSaver.ResultListener {
		/**
		 * The success path ignores the returned linked sensor and only clears state and leaves the
		 * screen.
		 */
		@Override
		public void onComplete(LinkedSensor linkedSensor) {
			onUnlinkSuccess();
		}

		@Override
		public void onUnlinkError(String message) {
			onUnlinkSensorError(message);
		}

		/**
		 * An IOException is shown as the network_error text and any other exception as
		 * unexpected_error. Both go through onUnlinkSensorError, which also clears the saver
		 * field.
		 */
		@Override
		public void onSaveError(Exception e) {
			Context context = getContext();
			if (e instanceof IOException) {
				onUnlinkSensorError(I18n.t(context, "network_error"));
			} else {
				onUnlinkSensorError(I18n.t(context, "unexpected_error"));
			}
		}
	}
}
