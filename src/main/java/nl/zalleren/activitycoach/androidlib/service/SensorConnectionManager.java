/*
 * Keeps the connection state of each linked sensor in the AppState singleton and sends the local
 * broadcast SENSOR_CONNECTION_STATE_CHANGED after each change it accepts. setSensorState records a
 * new state and then either raises a disconnect warning notification or cancels it. The battery
 * and extra-info methods only read or change the stored state of a linked sensor that is currently
 * CONNECTED, and quietly do nothing otherwise. Raising the warning can auto-show the sensor state
 * list in AppState, and dismissing the warning hides that list again only when it was auto-shown.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.r2d2.client.model.LinkedSensor;

public class SensorConnectionManager {
	/**
	 * Used for local broadcasts, the notification manager and the disconnect warning text.
	 */
	private Context context;

	public SensorConnectionManager(Context context) {
		this.context = context;
	}

	/**
	 * Stores the new state, then decides on the notification from the transition between the old
	 * and new state, then broadcasts.
	 */
	public void setSensorState(SensorConnectionState state) {
		// Don't bother with sensors we don't know about
		LinkedSensor linkedSensor = state.getSensor();
		AppState appState = AppState.getInstance();
		if (appState == null ||
				!appState.hasLinkedSensor(linkedSensor)) {
			return;
		}
		SensorConnectionState currentSensorState =
				appState.getSensorConnectionState(linkedSensor.getSensor());
		// Only the State value is compared, so a report with the same state as before returns here
		// without storing anything, notifying or broadcasting. For example, CONNECTED followed by
		// CONNECTED is dropped even if the new object carries other data.
		if (currentSensorState != null &&
				currentSensorState.getState() ==
						state.getState()) {
			return;
		}

		BaseSensorUI sensorUI =
				SensorUIRepository.findSensor(linkedSensor.getSensor());
		// This is false when there was no earlier state, so the first report for a sensor never
		// raises a warning, even if that report is not CONNECTED.
		boolean wasConnected = currentSensorState != null &&
				(currentSensorState.getState() ==
						SensorConnectionState.State.CONNECTED);
		boolean connected = (state.getState() ==
				SensorConnectionState.State.CONNECTED);

		// The state is stored before isAllConnected runs, so that check already sees the new
		// state.
		appState.setSensorConnectionState(state);

		// Warns only on a change from CONNECTED to some other state, and only if the sensor's UI
		// asks for it. In every other case, the warning is cancelled once every stored state is
		// CONNECTED. For example, with A CONNECTED and B changing to CONNECTED, the warning is
		// dismissed.
		if (wasConnected && !connected &&
				sensorUI.warnOnDisconnect()) {
			// Warn the user when a connected sensor disconnects
			String msg = sensorUI.getOnDisconnectWarningMessage(context);
			notifyDisconnected(msg);
		} else if (isAllConnected(appState)) {
			dismissNotification();
		}

		// Sent for every accepted change, including changes that neither raise nor cancel the
		// warning.
		LocalBroadcastManager localMgr =
				LocalBroadcastManager.getInstance(context);
		localMgr.sendBroadcast(
				new Intent("nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
	}

	/**
	 * Removes the stored state without checking that the sensor is linked. If the removed state
	 * was the last one not CONNECTED, isAllConnected becomes true and the warning is cancelled.
	 */
	public void clearSensorState(LinkedSensor linkedSensor) {
		AppState appState = AppState.getInstance();
		appState.clearSensorConnectionState(linkedSensor);
		if (isAllConnected(appState)) {
			dismissNotification();
		}
		LocalBroadcastManager localMgr =
				LocalBroadcastManager.getInstance(context);
		localMgr.sendBroadcast(
				new Intent("nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
	}

	/**
	 * Returns -1 when the sensor is not linked, has no stored state, or is not CONNECTED.
	 * Otherwise it returns the battery value last stored through setSensorBattery.
	 */
	public int getSensorBattery(LinkedSensor linkedSensor) {
		AppState appState = AppState.getInstance();
		if (appState != null && appState.hasLinkedSensor(linkedSensor)) {
			SensorConnectionState state = appState.getSensorConnectionState(
					linkedSensor.getSensor());
			if (state != null && state.getState() ==
					SensorConnectionState.State.CONNECTED) {
				return state.getBattery();
			}
		}
		return -1;
	}

	public void setSensorBattery(LinkedSensor linkedSensor, int battery) {
		// Don't bother with sensors we don't know about
		AppState appState = AppState.getInstance();
		if (appState == null ||
				!appState.hasLinkedSensor(linkedSensor)) {
			return;
		}
		SensorConnectionState state =
				appState.getSensorConnectionState(linkedSensor.getSensor());
		// Don't bother if the state is null or the sensor is not connected
		if (state == null ||
				state.getState() !=
				SensorConnectionState.State.CONNECTED) {
			return;
		}

		// Changes the stored state object in place, so later getSensorBattery calls see the new
		// value.
		state.setBattery(battery);

		LocalBroadcastManager localMgr =
				LocalBroadcastManager.getInstance(context);
		localMgr.sendBroadcast(
				new Intent("nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
	}

	/**
	 * Returns a new empty list in every case where the sensor is not linked or not CONNECTED, and
	 * the state's own getExtraInfo result otherwise.
	 */
	public List<SensorConnectionState.ExtraInfo> getSensorExtraInfo(
			LinkedSensor linkedSensor) {
		AppState appState = AppState.getInstance();
		if (appState == null || !appState.hasLinkedSensor(linkedSensor)) {
			return new ArrayList<>();
		}
		SensorConnectionState state =
				appState.getSensorConnectionState(linkedSensor.getSensor());
		if (state != null && state.getState() ==
				SensorConnectionState.State.CONNECTED) {
			return state.getExtraInfo();
		} else {
			return new ArrayList<>();
		}
	}

	public void setSensorExtraInfo(LinkedSensor linkedSensor,
			List<SensorConnectionState.ExtraInfo> extraInfo) {
		// Don't bother with sensors we don't know about
		AppState appState = AppState.getInstance();
		if (appState == null ||
				!appState.hasLinkedSensor(linkedSensor)) {
			return;
		}
		SensorConnectionState state =
				appState.getSensorConnectionState(linkedSensor.getSensor());
		// Don't bother if the state is null or the sensor is not connected
		if (state == null ||
				state.getState() !=
						SensorConnectionState.State.CONNECTED) {
			return;
		}

		state.setExtraInfo(extraInfo);

		LocalBroadcastManager localMgr =
				LocalBroadcastManager.getInstance(context);
		localMgr.sendBroadcast(
				new Intent("nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
	}

	/**
	 * Wraps one drawable and label in a new list and passes it to the list overload, which
	 * replaces any extra info already stored.
	 */
	public void setSensorExtraInfo(LinkedSensor linkedSensor,
			Drawable drawable, String label) {
		List<SensorConnectionState.ExtraInfo> extraInfo = new ArrayList<>();
		extraInfo.add(new SensorConnectionState.ExtraInfo(drawable, label));
		setSensorExtraInfo(linkedSensor, extraInfo);
	}

	public void clearSensorExtraInfo(LinkedSensor linkedSensor) {
		// Don't bother with sensors we don't know about
		AppState appState = AppState.getInstance();
		if (appState == null ||
				!appState.hasLinkedSensor(linkedSensor)) {
			return;
		}
		SensorConnectionState state =
				appState.getSensorConnectionState(linkedSensor.getSensor());
		// Don't bother if the state is null or the sensor is not connected
		if (state == null ||
				state.getState() !=
						SensorConnectionState.State.CONNECTED) {
			return;
		}

		state.clearExtraInfo();

		LocalBroadcastManager localMgr = LocalBroadcastManager.getInstance(context);
		localMgr.sendBroadcast(
				new Intent("nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
	}

	/**
	 * Unlike setSensorExtraInfo, this appends one entry to the existing extra info instead of
	 * replacing it.
	 */
	public void addSensorExtraInfo(LinkedSensor linkedSensor,
			Drawable drawable, String label) {
		// Don't bother with sensors we don't know about
		AppState appState = AppState.getInstance();
		if (appState == null ||
				!appState.hasLinkedSensor(linkedSensor)) {
			return;
		}
		SensorConnectionState state =
				appState.getSensorConnectionState(linkedSensor.getSensor());
		// Don't bother if the state is null or the sensor is not connected
		if (state == null ||
				state.getState() !=
						SensorConnectionState.State.CONNECTED) {
			return;
		}

		state.addExtraInfo(drawable, label);

		LocalBroadcastManager localMgr = LocalBroadcastManager.getInstance(context);
		localMgr.sendBroadcast(
				new Intent("nl.zalleren.activitycoach.SENSOR_CONNECTION_STATE_CHANGED"));
	}

	/**
	 * Looks only at stored states, so it returns true when no states are stored, for example after
	 * clearSensorState has removed the last one.
	 */
	private boolean isAllConnected(AppState appState) {
		for (SensorConnectionState state :
					appState.getSensorConnectionStates().values()) {
			if (state.getState() !=
					SensorConnectionState.State.CONNECTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a warning on the "warn" channel. Tapping it opens MainActivity, and it is removed
	 * once tapped.
	 */
	private void notifyDisconnected(String msg) {
		NotificationManager notificationMgr =
				(NotificationManager)context.getSystemService(
						Context.NOTIFICATION_SERVICE);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "warn");
		builder.setContentIntent(PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.notification_warn_icon);
		ApplicationInfo applicationInfo =
				context.getApplicationInfo();
		String appName = context.getPackageManager()
				.getApplicationLabel(applicationInfo).toString();
		builder.setContentTitle(appName);
		builder.setContentText(msg);
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);

		// The tag "sensor_disconnected" and NOTIFY_WARN_ID must match the pair cancelled in
		// dismissNotification, or that call would not remove this warning.
		notificationMgr.notify("sensor_disconnected", ActivityCoachEvents.NOTIFY_WARN_ID,
				builder.build());

		AppState appState = AppState.getInstance();
		// The auto-shown flag records that this code opened the list, so dismissNotification only
		// closes a list it opened itself.
		if (appState.isInitialProjectSync() && !appState.isSensorStateListVisible()) {
			// Show the sensor state list automatically
			appState.setSensorStateListVisible(true);
			appState.setSensorStateListAutoShown(true);
		}
	}

	/**
	 * Cancels the warning. A sensor list the user opened stays visible, because only an auto-shown
	 * list is hidden.
	 */
	public void dismissNotification() {
		NotificationManager notificationMgr =
					(NotificationManager)context.getSystemService(
							Context.NOTIFICATION_SERVICE);
		notificationMgr.cancel("sensor_disconnected", ActivityCoachEvents.NOTIFY_WARN_ID);

		AppState appState = AppState.getInstance();
		if (appState.isInitialProjectSync() && appState.isSensorStateListVisible() &&
				appState.isSensorStateListAutoShown()) {
			// Unshow the sensor list if it was shown automatically
			appState.setSensorStateListVisible(false);
			appState.setSensorStateListAutoShown(false);
		}
	}

}
