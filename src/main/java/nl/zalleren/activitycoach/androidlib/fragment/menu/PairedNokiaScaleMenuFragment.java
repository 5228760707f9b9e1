/*
 * Shows the settings screen for a paired Nokia scale with buttons to pair again or unpair; no
 * sensor data is read. While resumed, it listens for local linked-sensor change broadcasts and
 * closes itself whenever AppState has no scale link. Pairing again replaces this screen with
 * SetupNokiaScaleFragment. Unpairing runs a LinkedSensorSaver, and while the linkedSensorSaver
 * field holds it further clicks are ignored until its listener clears it or onPause cancels it.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import nl.zalleren.activitycoach.androidlib.fragment.sensor.nokiascale.SetupNokiaScaleFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

public class PairedNokiaScaleMenuFragment extends ActivityCoachFragment {
	private BroadcastReceiver broadcastReceiver;
	/**
	 * Non-null only while an unlink runs; it is reset on success, on error, or in onPause.
	 */
	private LinkedSensorSaver linkedSensorSaver = null;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_menu_paired_nokiascale,
				container, false);
		
		AppState appState = AppState.getInstance();
		// Before the initial project sync, no texts or listeners are set; onResume skips its work
		// in the same case.
		if (!appState.isInitialProjectSync()) {
			return root;
		}
		Context context = getContext();
		
		// Set the clickable listeners
		root.findViewById(R.id.back).setOnClickListener((v) -> onBackClick());

		// Set the headers
		TextView headerView = root.findViewById(R.id.header);
		headerView.setText(I18n.t(context, "settings"));
		TextView subheaderView = root.findViewById(R.id.subheader);
		subheaderView.setText(I18n.t(context, "paired_devices"));
		
		// Set the paired button texts and listeners
		Button pairButton = root.findViewById(R.id.pair_button);
		pairButton.setText(I18n.t(context, "pair_scale_again"));
		pairButton.setOnClickListener((v) -> onPairClick());

		// Set the unpair button text and listener
		Button unpairButton = root.findViewById(R.id.unpair_button);
		unpairButton.setText(I18n.t(context, "unpair_scale"));
		unpairButton.setOnClickListener((v) -> onUnpairClick());

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		AppState appState = AppState.getInstance();
		if (!appState.isInitialProjectSync()) {
			return;
		}
		Context context = getContext();

		// Register broadcast listener to listen if the Nokia sensor
		// is unlinked
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateLinkView();
			}
		};

		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, filter);
		// Checks right away, because changes made before registration send no broadcast here.
		updateLinkView();
	}

	@Override
	public void onPause() {
		Context context = getContext();
		// The receiver is null when onResume returned early, so unregistering is skipped.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
		if (linkedSensorSaver != null) {
			linkedSensorSaver.cancel();
			linkedSensorSaver = null;
		}
		super.onPause();
	}

	/**
	 * Keeps no view state: the only reaction to a change is leaving when the scale link is gone.
	 */
	private void updateLinkView() {
		// If the Nokia sensor has been unlinked go back to the menu
		LinkedSensor linkedSensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.NOKIA_SCALE);
		if (linkedSensor == null) {
			onBackClick();
		}
	}

	private void onBackClick() {
		MainActivity mainActivity = (MainActivity) getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		FragmentManager fm = menu.getChildFragmentManager();
		fm.popBackStack();
	}

	private void onPairClick() {
		postClickHandler(this::performPairClick);
	}

	private void performPairClick() {
		// Ignored while an unlink is in progress.
		if (linkedSensorSaver != null) {
			return;
		}

		// Remove this fragment so that we replace it with the
		// Nokia scale fragment
		MainActivity mainActivity = (MainActivity) getActivity();
		MenuFragment menu = mainActivity.getMenuFragment();
		SetupNokiaScaleFragment fragment = new SetupNokiaScaleFragment();

		// Replace the current fragment by the Nokia scale setup
		FragmentManager fm = menu.getChildFragmentManager();
		// This screen's entry is popped before the setup fragment is pushed, so going back from
		// setup does not return here.
		fm.popBackStack();
		FragmentTransaction tr = fm.beginTransaction();
		tr.add(R.id.fragment_menu_list, fragment);
		tr.addToBackStack(null);
		tr.commit();
	}

	private void onUnpairClick() {
		postClickHandler(this::performUnpairClick);
	}

	private void performUnpairClick() {
		if (linkedSensorSaver != null) {
			return;
		}

		// Unlink the linked sensor
		LinkedSensor linkedSensor = AppState.getInstance().findLinkedSensor(
				SensorProduct.NOKIA_SCALE);
		// The link is already gone, so the screen closes without an unlink.
		if (linkedSensor == null) {
			onBackClick();
			return;
		}
		// The field is set before the unlink starts so that repeated clicks return early.
		linkedSensorSaver = new LinkedSensorSaver(getContext());
		linkedSensorSaver.unlinkSensor(linkedSensor, new UnlinkListener());
	}

	/**
	 * Clearing the saver allows a retry; the message is shown as a short toast.
	 */
	private void onUnlinkSensorError(CharSequence message) {
		linkedSensorSaver = null;
		ToastManager.showToast((MainActivity) getActivity(), message, ToastManager.LENGTH_SHORT);
	}

	private void onUnlinkSuccess() {
		linkedSensorSaver = null;
		onBackClick();
	}

	private class UnlinkListener implements LinkedSensorSaver.ResultListener {
		@Override
		public void onComplete(LinkedSensor linkedSensor) {
			onUnlinkSuccess();
		}

		@Override
		public void onUnlinkError(String errorMessage) {
			onUnlinkSensorError(errorMessage);
		}

		/**
		 * An IOException maps to the network error text, and any other exception to the unexpected
		 * error text.
		 */
		@Override
		public void onSaveError(Exception error) {
			Context context = getContext();
			if (error instanceof IOException) {
				onUnlinkSensorError(I18n.t(context, "network_error"));
			} else {
				onUnlinkSensorError(I18n.t(context, "unexpected_error"));
			}
		}
	}
}
