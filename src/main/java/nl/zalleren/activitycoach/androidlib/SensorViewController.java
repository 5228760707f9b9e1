/*
 * Keeps a sensor icon, a battery icon and a toggleable list of per-sensor connection states in
 * step with the sensor connection states held in AppState. startListener registers a local
 * broadcast receiver for connection-state changes, and each broadcast, like each change of the
 * invisible flag, reruns updateSensorState, which redraws the icons and then rebuilds the list
 * through updateStateList. Clicks on the icon, on the list box or on any list item all go to one
 * toggle, which writes the chosen list visibility back to AppState so a newly built controller
 * restores it. stopListener unregisters the receiver again.
 */
package nl.zalleren.activitycoach.androidlib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.ReflectionUtils;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.SensorStateListItemView;
import nl.zalleren.activitycoach.androidlib.view.scaled.SensorConnectionBackground;

public class SensorViewController {
	private Activity activity;
	private BroadcastReceiver broadcastReceiver;
	private View sensorView;
	private ImageView sensorImageView;
	private ImageView batteryImageView;
	private SensorConnectionBackground stateListBox;
	private SensorStateListAdapter stateListAdapter;
	/**
	 * When set, the sensor icon is hidden whatever the states are, but the state list is still
	 * rebuilt on each update.
	 */
	private boolean invisible = false;

	public SensorViewController(Activity activity, View sensorView,
			ImageView sensorImageView, ImageView batteryImageView,
			SensorConnectionBackground stateListBox, ListView sensorStateListView) {
		this.activity = activity;
		this.sensorView = sensorView;
		this.sensorImageView = sensorImageView;
		this.batteryImageView = batteryImageView;
		this.stateListBox = stateListBox;
		stateListBox.setSensorIcon(sensorView);
		stateListAdapter = new SensorStateListAdapter();
		sensorStateListView.setAdapter(stateListAdapter);

		sensorView.setOnClickListener((view) -> handleSensorViewClick());
		AppState appState = AppState.getInstance();
		// Restores the open or closed list from AppState, so the user's choice survives the
		// controller being created again.
		stateListBox.setVisibility(appState.isSensorStateListVisible() ?
				View.VISIBLE : View.GONE);
		sensorStateListView.setOnItemClickListener((parent, view, position,
				id) -> handleSensorViewClick());
		stateListBox.setOnClickListener((view) -> handleSensorViewClick());
	}

	public void startListener() {
		// Drops any earlier receiver first, so calling startListener twice never leaves two
		// receivers each triggering the same update.
		if (broadcastReceiver != null) {
			stopListener();
		}
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateSensorState();
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED");
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				broadcastReceiver, intentFilter);
		// Refreshes once at once, because states may have changed while no receiver was
		// registered.
		updateSensorState();
	}

	public void stopListener() {
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(activity).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	public boolean isInvisible() {
		return invisible;
	}

	public void setInvisible(boolean invisible) {
		this.invisible = invisible;
		updateSensorState();
	}

	private void updateSensorState() {
		ArrayList<SensorConnectionState> connectionStates = new ArrayList<>(
				AppState.getInstance().getSensorConnectionStates().values());
		// Having no sensor states at all hides the icon just as the invisible flag does, which
		// also keeps the else branch from seeing an empty list.
		if (invisible || !canShowStateList()) {
			sensorView.setVisibility(View.GONE);
		}
		else {
			sensorView.setVisibility(View.VISIBLE);
			Resources res = activity.getResources();
			boolean allConnected = isAllSensorsActive(connectionStates);
			int batteryPct = getMinBatteryPct(connectionStates);
			Drawable sensorDrawable;
			// A value of -1 means no sensor reported a battery level, so the plain icon is used;
			// otherwise the placeholder variant is used and the level is drawn by
			// batteryImageView.
			if (batteryPct == -1) {
				sensorDrawable = ContextCompat.getDrawable(activity,
						R.drawable.icon_menu_sensor);
			}
			else {
				sensorDrawable = ContextCompat.getDrawable(activity,
						R.drawable.icon_menu_sensor_battery_placeholder);
			}
			int color;
			if (allConnected) {
				color = ProjectViewUtils.getProjectColor(activity,
						"widget_text");
			}
			else {
				color = res.getColor(R.color.sensor_inactive);
			}
			// Mutating gives this drawable its own state, so the tint does not spread to other
			// uses of the same resource.
			sensorDrawable = sensorDrawable.mutate();
			sensorDrawable.setTint(color);
			sensorImageView.setImageDrawable(sensorDrawable);
			sensorImageView.invalidate();

			if (batteryPct == -1) {
				batteryImageView.setVisibility(View.GONE);
			}
			else {
				batteryImageView.setVisibility(View.VISIBLE);
				// Rounds to the nearest quarter to pick a resource name: 12 gives 0.48, rounded to
				// 0; 37 gives 1.48, so 25; 38 gives 1.52, so 50.
				int fillBatteryPct = Math.round(batteryPct / 25f) * 25;
				String drawableName = "icon_menu_sensor_battery_" + fillBatteryPct;
				Drawable drawable;
				// The empty-battery image keeps its own colours and is not tinted.
				if (fillBatteryPct == 0) {
					drawable = getDrawable(drawableName);
				}
				else {
					drawable = getTintedDrawable(drawableName, color);
				}
				batteryImageView.setImageDrawable(drawable);
				batteryImageView.invalidate();
			}
		}
		updateStateList();
	}

	/**
	 * Looks up the R.drawable id for a name by reflection; a name with no matching resource
	 * becomes a RuntimeException, so every rounded battery level needs its own drawable.
	 */
	private Drawable getDrawable(String name) {
		int id;
		try {
			id = ReflectionUtils.getStaticField(R.drawable.class, Integer.class,
					name);
		}
		catch (NoSuchFieldException e) {
			throw new RuntimeException("Drawable not found: " + name + ": " +
					e.getMessage(), e);
		}
		return ContextCompat.getDrawable(activity, id);
	}

	/**
	 * Loads a drawable resource with the provided name, clones it and returns
	 * the result tinted with the provided tint color. The cloning is important
	 * to prevent tinting all the resources of the same name.
	 * @param drawableName the drawable resource name
	 * @param tintColor the tint color
	 * @return the tinted drawable clone
	 */
	private Drawable getTintedDrawable(String drawableName, int tintColor) {
		Drawable drawable = getDrawable(drawableName).mutate();
		drawable.setTint(tintColor);
		return drawable;
	}

	/**
	 * Returns true for an empty list, since no state fails the check.
	 */
	private boolean isAllSensorsActive(List<SensorConnectionState> states) {
		for (SensorConnectionState state : states) {
			if (state.getState() != SensorConnectionState.State.CONNECTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Finds the lowest reported battery level, skipping sensors that report -1; for levels 80, -1
	 * and 45 it returns 45, and -1 if no sensor reports one.
	 */
	private int getMinBatteryPct(List<SensorConnectionState> states) {
		int batteryPct = -1;
		for (SensorConnectionState state : states) {
			if (state.getBattery() == -1) continue;
			if (batteryPct == -1 || state.getBattery() < batteryPct) {
				batteryPct = state.getBattery();
			}
		}
		return batteryPct;
	}

	/**
	 * An open list always closes, but it only opens when there are states to show; both ways clear
	 * the auto-shown flag, marking the state as the user's own choice.
	 */
	private void handleSensorViewClick() {
		AppState appState = AppState.getInstance();
		if (stateListBox.getVisibility() == View.VISIBLE) {
			stateListBox.setVisibility(View.GONE);
			appState.setSensorStateListVisible(false);
			appState.setSensorStateListAutoShown(false);
		}
		else if (canShowStateList()) {
			stateListBox.setVisibility(View.VISIBLE);
			appState.setSensorStateListVisible(true);
			appState.setSensorStateListAutoShown(false);
		}
	}

	/**
	 * Rebuilds the adapter from scratch on each update; with no states the box is forced hidden
	 * while the stored visibility in AppState is kept, so the list comes back once states arrive.
	 */
	private void updateStateList() {
		AppState appState = AppState.getInstance();
		ArrayList<SensorConnectionState> connectionStates = new ArrayList<>(
				appState.getSensorConnectionStates().values());
		stateListAdapter.clear();
		if (!canShowStateList()) {
			stateListBox.setVisibility(View.GONE);
			return;
		}

		for (SensorConnectionState connectionState : connectionStates) {
			stateListAdapter.add(connectionState);
		}
		stateListBox.setVisibility(appState.isSensorStateListVisible() ?
				View.VISIBLE : View.GONE);
	}

	private boolean canShowStateList() {
		AppState appState = AppState.getInstance();
		return !appState.getSensorConnectionStates().isEmpty();
	}

	/**
	 * Passes resource id 0 because getView builds its own item views instead of inflating a
	 * layout.
	 */
	private class SensorStateListAdapter
			extends ArrayAdapter<SensorConnectionState> {
		public SensorStateListAdapter() {
			super(activity, 0);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView,
				@NonNull ViewGroup parent) {
			SensorStateListItemView view;
			// Reuses convertView when given; the cast holds because this adapter only ever creates
			// SensorStateListItemView rows.
			if (convertView == null) {
				view = new SensorStateListItemView(activity);
			}
			else {
				view = (SensorStateListItemView)convertView;
			}
			view.setSensorState(getItem(position));
			return view;
		}
	}
}
