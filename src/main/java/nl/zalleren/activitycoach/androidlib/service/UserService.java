/*
 * A ScheduleService that, while started, makes sure an R2D2SyncTask is scheduled, passes Wi-Fi
 * availability on to that task, and logs battery level changes. start registers two system
 * broadcast receivers on the context it is given, and stop unregisters them from the context it is
 * given.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.BatteryManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.util.List;

import org.slf4j.Logger;

public class UserService extends ScheduleService {
	private static final String LOGTAG = "UserService";

	private Logger logger;
	/**
	 * Set only in start. It makes stop log only when start has run.
	 */
	private boolean serviceStarted;
	private BroadcastReceiver batteryReceiver = null;
	private Integer lastBatteryLevel = null;
	private BroadcastReceiver connectivityReceiver;
	/**
	 * Starts false, so the first updateWifiState call passes a value to the task only when Wi-Fi
	 * is present.
	 */
	private boolean hasWifi = false;
	private R2D2SyncTask r2d2SyncTask;

	@Override
	public void start(Context context) {
		logger = AppComponents.getLogger(LOGTAG);
		serviceStarted = true;
		logger.info("UserService started");

		// We store the R2D2SyncTask in a member variable so
		// updateWifiState() can change its "hasWifi" property
		TaskScheduler taskScheduler =
				AppComponents.get(TaskScheduler.class);
		List<?> tasks = taskScheduler.findTasksWithClass(
				R2D2SyncTask.class);
		// Reuses the first existing sync task instead of scheduling another, so the scheduler
		// keeps a single task of this class.
		if (tasks.isEmpty()) {
			r2d2SyncTask = new R2D2SyncTask();
			String taskId = taskScheduler.generateTaskId();
			taskScheduler.scheduleTask(context, r2d2SyncTask, taskId);
		} else {
			r2d2SyncTask = (R2D2SyncTask)tasks.get(0);
		}

		// Let the sync task know when the device has Wi-Fi and log
		// battery level changes
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateWifiState(context);
			}
		};
		IntentFilter connectivityIntentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver,
				connectivityIntentFilter);
		// Reads the current state right away instead of waiting for the first connectivity
		// broadcast.
		updateWifiState(context);
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onBatteryChanged(intent);
			}
		};
		IntentFilter batteryIntentFilter = new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryReceiver, batteryIntentFilter);
	}

	private void updateWifiState(Context context) {
		boolean hasWifi = ServiceManager.hasWifi(context);
		// Only changes are logged and passed to the sync task.
		if (this.hasWifi == hasWifi) {
			return;
		}
		logger.info("WiFi connected: " + hasWifi);
		this.hasWifi = hasWifi;
		r2d2SyncTask.setHasWifi(hasWifi);
	}

	private void onBatteryChanged(Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		// Skips broadcasts with a missing level or an unusable scale. Checking scale also avoids
		// dividing by zero.
		if (level == -1 || scale <= 0) {
			return;
		}
		// Integer percentage, truncated. For example, level 37 with scale 50 gives 74, and level 1
		// with scale 3 gives 33.
		int newBatteryLevel = 100 * level / scale;
		if (lastBatteryLevel != null &&
				newBatteryLevel == lastBatteryLevel) {
			return;
		}
		lastBatteryLevel = newBatteryLevel;
		logger.info("Battery level: " + newBatteryLevel + "%");
	}

	@Override
	public void stop(Context context) {
		// Each receiver is set to null after it is unregistered, so a second stop call skips
		// unregistering it again.
		if (batteryReceiver != null) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		if (connectivityReceiver != null) {
			context.unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		if (serviceStarted) {
			logger.info("UserService stopped");
		}
	}

}
