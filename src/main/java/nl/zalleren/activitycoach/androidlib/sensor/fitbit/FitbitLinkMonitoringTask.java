/*
 * Periodically asks the R2D2 backend whether the Fitbit link of the current project and user still
 * exists, and reacts to the answer. Each scheduled run starts a VerifyLinkAction, whose run stores
 * the verification result and whose onSuccess passes it to onVerifyLink. A null result unlinks the
 * sensor in the app and posts a warning notification. A result whose scopes differ from the stored
 * sensor specs is saved as new specs. The stopped flag and the current action are shared between
 * run and cancel, so a stopped task starts no new check and ignores results that arrive later.
 */
package nl.zalleren.activitycoach.androidlib.sensor.fitbit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;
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
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkedSensorSpecs;

import org.joda.time.DateTime;

/**
 * Scheduled task which periodically verifies the link to Fitbit at R2D2. If
 * the link was removed at the server, the linked Fitbit sensor is unlinked in
 * the app and the user is notified. If the link scopes changed, the sensor
 * specs are updated.
 */
public class FitbitLinkMonitoringTask extends AbstractScheduledTask {
	/**
	 * The interval between Fitbit link verifications, in milliseconds.
	 */
	private static final int INTERVAL = 1000 * 60 * 15;
	
	/**
	 * The unique task name.
	 */
	public static final String TASK_NAME = "FitbitLinkMonitoringTask";
	
	private String project;
	private String user;
	private LinkedSensor linkedSensor;
	private boolean stopped = false;
	private VerifyLinkAction action = null;

	/**
	 * Constructs a new Fitbit link monitoring task.
	 */
	public FitbitLinkMonitoringTask() {
		// Project, user and linked sensor are captured once here, so every later run checks the
		// link with these values even if AppState changes.
		AppState appState = AppState.getInstance();
		this.project = appState.getProject().getCode();
		this.user = appState.getUserid();
		this.linkedSensor = appState.findLinkedSensor(SensorProduct.FITBIT);
		// INTERVAL is 1000 * 60 * 15 = 900,000 ms, so checks are 15 minutes apart.
		setSchedule(new TaskSchedule.FixedDelay(INTERVAL));
	}

	@Override
	public String getName() {
		return TASK_NAME;
	}

	@Override
	public void setTaskData(String data) throws ParseException{
		// Always throws, so this task cannot be rebuilt from stored task data and must be created
		// through the constructor.
		throw new ParseException("Task rebuild disabled");
	}

	@Override
	public void run(Object context, String taskId, DateTime runStartTime,
			ScheduleParams scheduleParams) {
		startVerifyLink((Context) context);
	}

	@Override
	public void cancel(Object context) {
		if (stopped)
			return;
		
		stopped = true;
		// Cancels the pending check so its result is not acted on.
		if (action != null) {
			action.cancel();
			action = null;
		}
	}

	private void startVerifyLink(Context context) {
		if (stopped)
			return;
		
		// A check still pending from an earlier run is cancelled, so only the newest action is
		// tracked in the field.
		if (action != null)
			action.cancel();
		action = new VerifyLinkAction(context);
		action.start();
	}

	private class VerifyLinkAction extends R2D2Action {
		private Context context;
		private FitbitLinkDetails link;

		public VerifyLinkAction(Context context) {
			this.context = context;
		}

		@Override
		public void run(R2D2Client client) throws R2D2ClientException,
				HttpClientException, ParseException, IOException,
				ActionException {
			link = verifyLink(client);
		}

		@Override
		public void onSuccess() {
			// Drops the result if the task was cancelled while the request was in flight.
			if (stopped)
				return;
			
			onVerifyLink(context, link);
		}
	}

	private FitbitLinkDetails verifyLink(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return client.sensorFitbitVerifyLink(project, user);
	}

	private void onVerifyLink(Context context, FitbitLinkDetails link) {
		// A null verification result means the link no longer exists at the server.
		if (link == null) {
			onLinkRemoved(context);
			return;
		}
		if (FitbitLinkedSensorSpecs.isEqualSensorSpecs(linkedSensor, link))
			return;

		AppComponents.getLogger(TASK_NAME).info("Fitbit link scopes changed");
		// Only the read scopes and failed scopes are copied into the new specs, which are stored
		// as JSON on the linked sensor.
		FitbitLinkedSensorSpecs specs = new FitbitLinkedSensorSpecs();
		specs.setReadScopes(link.getReadScopes());
		specs.setFailedScopes(link.getFailedScopes());
		String specsStr = JsonMapper.generate(specs);
		LinkedSensorSaver sensorSaver = new LinkedSensorSaver(context);
		sensorSaver.setSensorSpecs(linkedSensor, specsStr);
	}

	private void onLinkRemoved(Context context) {
		AppComponents.getLogger(TASK_NAME).info("Fitbit link removed at server");
		LinkedSensorSaver sensorSaver = new LinkedSensorSaver(context);
		sensorSaver.unlinkSensor(linkedSensor, null);

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "warn");
		// Tapping the notification opens MainActivity, and setAutoCancel removes the notification
		// when it is tapped.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(R.drawable.notification_warn_icon);
		builder.setContentTitle(context.getPackageManager()
				.getApplicationLabel(context.getApplicationInfo()).toString());
		builder.setContentText(I18n.t(context, "fitbit_link_gone"));
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);
		Notification note = builder.build();
		NotificationManager mNotificationManager =
				(NotificationManager)context.getSystemService(
						Context.NOTIFICATION_SERVICE);
		// The tag and id match those that FitbitSensorUI cancels when a new Fitbit link is made or
		// the project is unloaded.
		mNotificationManager.notify("fitbit_link_removed", ActivityCoachEvents.NOTIFY_WARN_ID, note);
	}
}
