/*
 * Turns scheduled task specs into AlarmManager alarms that send a broadcast to
 * ScheduledTaskReceiver, and turns that broadcast back into a task run. scheduleTask stores each
 * future task in AppState, puts the spec into the intent as JSON and sets an exact or inexact
 * wake-up alarm. A time that is not in the future runs at once instead. onReceiveAlarm parses the
 * spec back, removes it from AppState and triggers it. cancelScheduledTask removes the stored task
 * and cancels the alarm by rebuilding the same intent.
 */
package nl.zalleren.activitycoach.androidlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.datetime.DateTimeUtils;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.ScheduledTaskSpec;
import eu.woolplatform.utils.schedule.TaskScheduler;

import nl.zalleren.activitycoach.androidlib.receiver.ScheduledTaskReceiver;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;

public class AndroidTaskScheduler extends TaskScheduler {
	public static final String ACTION_SCHEDULED_TASK = "nl.zalleren.activitycoach.SCHEDULED_TASK";

	private static final String EXTRA_TASK_SPEC = "taskSpec";

	/**
	 * Prefix of the intent data URI; adding the task id gives each task its own intent identity.
	 */
	private static final String DATA_URI_START = "data:text/plain;charset=UTF-8,";

	private Logger logger = AppComponents.getLogger(LOGTAG);

	private AlarmManager alarmManager;
	/**
	 * Created in the constructor, so it is bound to the Looper of the thread that builds the
	 * scheduler; runOnUiThread posts commands to that thread.
	 */
	private Handler handler;

	public AndroidTaskScheduler(Context context) {
		alarmManager = (AlarmManager)context.getSystemService(
				Context.ALARM_SERVICE);
		handler = new Handler();
	}

	@Override
	protected void scheduleTask(Object context, ScheduledTaskSpec taskSpec) {
		Context androidContext = (Context)context;
		ScheduleParams scheduleParams = taskSpec.getScheduleParams();
		DateTime time;
		// A local time is turned into UTC with the device's default time zone at the moment of
		// scheduling; without a local time the stored UTC time is used.
		if (scheduleParams.getLocalTime() != null) {
			time = DateTimeUtils.localToUtcWithGapCorrection(
					scheduleParams.getLocalTime(), DateTimeZone.getDefault());
		} else {
			time = new DateTime(scheduleParams.getUtcTime());
		}
		boolean exact = scheduleParams.isExact();
		// Only times strictly after now get an alarm and an AppState entry; a time equal to or
		// before now is run directly and never stored.
		if (time.isAfter(new DateTime())) {
			AppState appState = AppState.getInstance();
			appState.addScheduledTask(androidContext, taskSpec);
			logger.info(String.format("Schedule task \"%s\" (%s) to run %s at %s",
					taskSpec.getName(), taskSpec.getId(),
					exact ? "exactly" : "approximately",
					time.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")));
			Intent intent = new Intent(androidContext,
					ScheduledTaskReceiver.class);
			intent.setAction(ACTION_SCHEDULED_TASK);
			// Intent equality ignores extras, and every PendingIntent uses request code 0, so this
			// per-task data URI is what keeps one task's alarm from replacing another's;
			// FLAG_CANCEL_CURRENT replaces only an earlier alarm for the same task id.
			intent.setData(getDataUri(taskSpec.getId()));
			intent.putExtra(EXTRA_TASK_SPEC, JsonMapper.generate(taskSpec));
			PendingIntent broadcast = PendingIntent.getBroadcast(androidContext,
					0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			try {
				// Four cases: inexact or exact, each using the AllowWhileIdle variant on API 23
				// and up so the alarm may still fire while the device idles.
				if (!exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmManager.setAndAllowWhileIdle(
							AlarmManager.RTC_WAKEUP, time.getMillis(),
							broadcast);
				} else if (!exact) {
					alarmManager.set(AlarmManager.RTC_WAKEUP,
							time.getMillis(), broadcast);
				} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmManager.setExactAndAllowWhileIdle(
							AlarmManager.RTC_WAKEUP, time.getMillis(),
							broadcast);
				} else {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP,
							time.getMillis(), broadcast);
				}
			}
			catch (SecurityException e) {
				// The failure is logged with project code and user id, then rethrown unchecked to
				// the caller.
				String errorMsg = String.format(
						"Failed to set alarm for scheduled task \"%s\" " +
										"(%s); project: %s; user: %s",
						taskSpec.getName(), taskSpec.getId(),
						appState.getProject().getCode(), appState.getUserid());
				logger.info(errorMsg + ": " + e.getMessage(), e);
				throw new RuntimeException(errorMsg + ": " + e.getMessage(), e);
			}
		} else {
			logger.info(String.format(
					"Immediately run task \"%s\" (%s) scheduled %s at %s",
					taskSpec.getName(), taskSpec.getId(),
					exact ? "exactly" : "approximately",
					time.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ")));
			onTriggerTask(androidContext, taskSpec);
		}
	}

	private Uri getDataUri(String taskId) {
		return Uri.parse(DATA_URI_START + taskId);
	}

	@Override
	protected void cancelScheduledTask(Object context, String taskId) {
		Context androidContext = (Context)context;
		AppState appState = AppState.getInstance();
		appState.removeScheduledTask(androidContext, taskId);
		// Rebuilt with the same component, action and data as in scheduleTask; AlarmManager
		// matches on these, so the absent task spec extra does not stop the cancel.
		Intent intent = new Intent(androidContext,
				ScheduledTaskReceiver.class);
		intent.setAction(ACTION_SCHEDULED_TASK);
		intent.setData(getDataUri(taskId));
		PendingIntent broadcast = PendingIntent.getBroadcast(androidContext,
				0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(broadcast);
		logger.info("Cancelled task " + taskId);
	}

	@Override
	protected boolean canRunTaskOnMainThread() {
		return true;
	}

	@Override
	protected void runOnUiThread(Runnable command) {
		handler.post(command);
	}

	public void onReceiveAlarm(Context context, Intent intent) {
		// A broadcast without the spec extra, or with JSON that does not parse, is logged and
		// dropped without running anything.
		String taskSpecStr = intent.getStringExtra(EXTRA_TASK_SPEC);
		if (taskSpecStr == null) {
			logger.error("Received alarm without extra " + EXTRA_TASK_SPEC);
			return;
		}
		ScheduledTaskSpec taskSpec;
		try {
			taskSpec = JsonMapper.parse(taskSpecStr, ScheduledTaskSpec.class);
		} catch (ParseException e) {
			logger.error("Can't parse JSON code for ScheduledTaskSpec: " +
					e.getMessage());
			return;
		}
		logger.info(String.format("Received alarm for task \"%s\" (%s)",
				taskSpec.getName(), taskSpec.getId()));
		AppState appState = AppState.getInstance();
		// Removing the task before triggering it keeps the stored list limited to tasks still
		// waiting for an alarm.
		appState.removeScheduledTask(context, taskSpec.getId());
		onTriggerTask(context, taskSpec);
	}
}
