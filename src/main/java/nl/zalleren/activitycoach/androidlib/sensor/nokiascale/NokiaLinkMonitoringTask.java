/*
 * Checks on a fixed 15-minute delay whether the R2D2 server still holds a Nokia scale link for the
 * current project and user. If the server returns no link, the sensor is unlinked locally and a
 * warning notification opens the main activity when tapped. Each run replaces any pending
 * VerifyLinkAction with a new one. The stopped flag, set by cancel, blocks new runs and also
 * ignores results that arrive late.
 */
package nl.zalleren.activitycoach.androidlib.sensor.nokiascale;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.R2D2Action;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.service.ActivityCoachEvents;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.joda.time.DateTime;

public class NokiaLinkMonitoringTask extends AbstractScheduledTask {
	public static final String TASK_NAME = "NokiaLinkMonitoringTask";

	/**
	 * 1000 * 60 * 15 = 900000 ms, the fixed delay between checks.
	 */
	private static final int INTERVAL = 1000*60*15;

	/**
	 * Copied from AppState once, in the constructor; later changes to AppState are not seen by
	 * this task.
	 */
	private String project, user;
	private LinkedSensor linkedSensor;
	private boolean stopped = false;
	private VerifyLinkAction action = null;

	public NokiaLinkMonitoringTask() {
		AppState state = AppState.getInstance();
		this.project = state.getProject().getCode();
		this.user = state.getUserid();
		this.linkedSensor = state.findLinkedSensor(SensorProduct.NOKIA_SCALE);

		setSchedule(new TaskSchedule.FixedDelay(INTERVAL));
	}

	@Override
	public String getName() {
		return TASK_NAME;
	}

	@Override
	public void setTaskData(String data) throws ParseException {
		// Always throws, so this task cannot be rebuilt from stored task data.
		throw new ParseException("Task rebuild disabled");
	}

	@Override
	public void run(Object context, String taskId, DateTime jobRunTime,
			ScheduleParams scheduleParams) {
		// The scheduler must pass an Android Context here, otherwise the cast fails.
		startVerifyLink((Context)context);
	}

	@Override
	public void cancel(Object context) {
		// Repeated cancels return here, so only the first one does any work.
		if (stopped) return;
		stopped = true;
		if (action != null) {
			action.cancel();
			action = null;
		}
	}

	private void startVerifyLink(Context context) {
		if (stopped) return;
		// Cancels the previous action so that at most one check per task is in flight.
		if (action != null) action.cancel();
		action = new VerifyLinkAction(context);
		action.start();
	}

	private boolean verifyLink(R2D2Client client) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		// A null link from the server counts as "no link".
		return client.sensorNokiaScaleGetLink(project, user) != null;
	}

	private void onLinkRemoved(Context context) {
		AppComponents.getLogger(TASK_NAME).info("Nokia link removed at " +
				"server");
		LinkedSensorSaver linkedSensorSaver = new LinkedSensorSaver(context);
		linkedSensorSaver.unlinkSensor(linkedSensor, null);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, "warn");
		builder.setContentIntent(PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.notification_warn_icon);
		builder.setContentTitle(context.getPackageManager()
				.getApplicationLabel(context.getApplicationInfo()).toString());
		// The text key is nokia_link_gone; the title is the app label.
		builder.setContentText(I18n.t(context, "nokia_link_gone"));
		builder.setDefaults(-1);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);
		Notification notification = builder.build();
		NotificationManager manager = (NotificationManager)context.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// NokiaScaleSensorUI cancels this same tag and ID pair when a new link is made or the
		// project is unloaded.
		manager.notify("nokia_scale_link_removed", ActivityCoachEvents.NOTIFY_WARN_ID, notification);
	}

	private class VerifyLinkAction extends R2D2Action {
		private Context context;
		/**
		 * Stays null until run completes, so onSuccess acts only on an explicit false.
		 */
		private Boolean hasLink;

		public VerifyLinkAction(Context context) {
			this.hasLink = null;
			this.context = context;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			hasLink = verifyLink(client);
		}

		@Override
		public void onSuccess() {
			// Keeps a check that finishes after cancel from unlinking the sensor or posting a
			// notification.
			if (stopped) return;
			if (hasLink != null && !hasLink) {
				onLinkRemoved(context);
			}
		}
	}
}
