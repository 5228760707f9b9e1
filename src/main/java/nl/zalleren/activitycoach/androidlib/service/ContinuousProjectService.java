/*
 * Android service that keeps a project service running and holds it in the foreground, with a
 * low-priority notification, while its tasks run. Creation and destruction each pass a callback to
 * AppInit.run, and the real work happens in those callbacks. On create, the callback starts the
 * delegate and reports INITIALIZED to ServiceManager. On destroy, it reports STOPPED and stops the
 * delegate. The destroyed flag lets a create callback that arrives after onDestroy skip starting.
 * The inner delegate turns task start and stop events into entering and leaving the foreground.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;

public class ContinuousProjectService extends Service {
	private boolean destroyed = false;
	private ProjectService projectService = new ServiceDelegate();

	@Override
	public IBinder onBind(Intent intent) {
		return new ProjectServiceBinder(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppInit.run(getBaseContext(), this::onCreatePostInit);
	}

	/**
	 * If onDestroy has already run when this callback fires, initialization is skipped so a
	 * destroyed service starts no tasks. Any error, including Errors, is logged rather than
	 * propagated.
	 */
	private void onCreatePostInit() {
		try {
			if (destroyed)
				return;
			initService();
		} catch (Throwable e) {
			AppComponents.getLogger(getClass().getSimpleName()).error(
					"UNEXPECTED FATAL ERROR: " + e.getMessage(), e);
		}
	}

	private void initService() {
		// The service only proceeds while AppState reports the initial project sync. Otherwise it
		// stops itself without reporting any state to ServiceManager.
		if (!AppState.getInstance().isInitialProjectSync()) {
			stopSelf();
			return;
		}
		Context context = getBaseContext();
		projectService.start(context);

		AppComponents.get(ServiceManager.class).setForegroundServiceState(
				getClass(), ServiceManager.ServiceState.INITIALIZED);
	}

	@Override
	public void onDestroy() {
		// Set before cleanup is scheduled so that a still pending onCreatePostInit sees it and
		// returns.
		destroyed = true;
		AppInit.run(getBaseContext(), this::onDestroyPostInit);
		super.onDestroy();
	}

	private void onDestroyPostInit() {
		AppComponents.get(ServiceManager.class).setForegroundServiceState(
				getClass(), ServiceManager.ServiceState.STOPPED);
		projectService.stop(getBaseContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed. The intent and
		// start id are not used.
		return START_STICKY;
	}

	private class ServiceDelegate extends ProjectService {
		public ServiceDelegate() {
			super(true);
		}

		@Override
		protected void onTasksStarted() {
			Context context = ContinuousProjectService.this.getBaseContext();
			NotificationCompat.Builder builder = new
					NotificationCompat.Builder(context,
					ActivityCoachEvents.NOTIFY_MEASURE_CHANNEL_ID);
			// Tapping the notification opens MainActivity. FLAG_UPDATE_CURRENT replaces the extras
			// of an existing matching PendingIntent.
			builder.setContentIntent(PendingIntent.getActivity(context, 0,
					new Intent(context, MainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT));
			builder.setSmallIcon(R.drawable.notification_transfer_icon);
			builder.setContentTitle(context.getPackageManager()
					.getApplicationLabel(context.getApplicationInfo())
					.toString());
			builder.setContentText(
					context.getString(R.string.service_measuring_notification));
			// Zero disables the default sound, vibration and lights, which suits this ongoing
			// measuring notice together with the low priority.
			builder.setDefaults(0);
			builder.setPriority(NotificationCompat.PRIORITY_LOW);

			Notification notification = builder.build();
			ContinuousProjectService.this.startForeground(
					ActivityCoachEvents.NOTIFY_MEASURE_ID, notification);
		}

		@Override
		protected void onTasksStopped() {
			// Passing true also removes the measuring notification posted in onTasksStarted.
			ContinuousProjectService.this.stopForeground(true);
		}
	}
}
