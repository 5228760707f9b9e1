/*
 * Shows a child chart area with a day chart or a week chart of measured physical activity,
 * switched by two buttons, and leaves the screen when no Fitbit sensor is linked. onStart puts a
 * day chart into the container, and each button replaces whatever chart is there through
 * loadFragment. Between onResume and onPause a local broadcast receiver listens for the
 * linked-sensors-changed action. Each broadcast, and each resume, runs checkLinkedSensor, which
 * pops the main fragment's back stack when no Fitbit sensor is found.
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

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityDayChartFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityWeekChartFragment;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * The measured physical activity menu fragment covers two fragments: one for showing measured
 * physical activity during the current day, and one showing physical activity for the past
 * week.
 */
public class ZGTDiameterMeasuredActivityFragment extends ActivityCoachFragment {
	/**
	 * Set in onResume and cleared in onPause, so a receiver is registered only while the fragment
	 * is resumed; null means none is registered.
	 */
	private BroadcastReceiver broadcastReceiver = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_activity_measured, container,
				false);
		view.findViewById(R.id.day_button).setOnClickListener((v) -> onDayClick());
		view.findViewById(R.id.week_button).setOnClickListener((v) -> onWeekClick());
		return view;
	}

	@Override
	public void onStart() {
		super.onStart();
		// When the project main fragment check fails, no chart is placed in the container.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		// Display the day chart fragment
		PhysicalActivityDayChartFragment fragment = new PhysicalActivityDayChartFragment();
		// Replacing rather than adding means a restart swaps in a fresh day chart instead of
		// stacking a second one in the container.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.physical_activity_fragment_container, fragment);
		transaction.commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new receiver is made on each resume because onPause unregisters the previous one and
		// drops it.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				checkLinkedSensor();
			}
		};
		IntentFilter filter = new IntentFilter("nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, filter);
		// Checks once right away, because the receiver was unregistered while paused and could not
		// have seen a sensor change made in that time.
		checkLinkedSensor();
	}

	@Override
	public void onPause() {
		// Guards against unregistering when no receiver was registered, and the reset to null
		// keeps a second pause from unregistering it again.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	private void checkLinkedSensor() {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		// Any linked Fitbit sensor keeps the screen open; only its absence falls through to the
		// back-stack pop.
		if (AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT) != null) return;
		// Close the fragment when no Fitbit sensor is linked
		((MainActivity)getActivity()).getMainFragment().getChildFragmentManager()
				.popBackStackImmediate();
	}

	/**
	 * Switches to the physical activity day chart fragment.
	 */
	private void onDayClick() {
		AppComponents.get(UserInteractionLogger.class).logButtonClick(getClass(), "day");
		loadFragment(new PhysicalActivityDayChartFragment());
	}

	/**
	 * Switches to the physical activity week chart fragment.
	 */
	private void onWeekClick() {
		AppComponents.get(UserInteractionLogger.class).logButtonClick(getClass(), "week");
		loadFragment(new PhysicalActivityWeekChartFragment());
	}

	/**
	 * Used by both buttons; because the container's content is replaced, only one chart is shown
	 * at a time.
	 */
	private void loadFragment(ActivityCoachFragment fragment) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.physical_activity_fragment_container, fragment);
		transaction.commit();
	}
}
