/*
 * Obtains the device's Firebase Cloud Messaging token and registers it with the server through the
 * shared FcmTokenRegistrationRunner. A system connectivity receiver tracks network state and
 * triggers a token check when the network comes up. A local receiver for ACTION_FCM_TOKEN_REFRESH
 * posts a registration for the new token. The closed, networkConnected and fcmTokenRegistered
 * flags and the list of pending jobs are shared between these callbacks and the registration
 * listener. close unregisters both receivers and cancels outstanding jobs, and a static slot lets
 * other code keep one handler.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.schedule.Job;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;

import org.slf4j.Logger;

public class FcmTokenRegistrationHandler {
	private static final String LOGTAG =
			FcmTokenRegistrationHandler.class.getSimpleName();

	/**
	 * Filled only through setInstance; the constructor does not store itself here.
	 */
	private static FcmTokenRegistrationHandler instance = null;

	private FcmTokenRegistrationRunner regRunner;
	/**
	 * networkConnected starts false, so the checkRegisterToken call at the end of the constructor
	 * returns at once. The first token request waits for a connectivity broadcast that reports a
	 * connection.
	 */
	private boolean fcmTokenRegistered = false, networkConnected = false;
	private Logger logger;
	private BroadcastReceiver localBroadcastReceiver = null;
	private BroadcastReceiver broadcastReceiver = null;
	private boolean closed = false;
	private final Object lock = new Object();
	private List<Job> jobs = new ArrayList<>();

	public FcmTokenRegistrationHandler(Context context) {
		// Without a current project the handler is marked closed immediately and registers no
		// receivers. In that case logger and regRunner stay null.
		if (AppState.getInstance().getProject() == null) {
			close(context);
			return;
		}
		logger = AppComponents.getLogger(LOGTAG);

		regRunner = FcmTokenRegistrationRunner.getInstance();

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNetworkState(context);
			}
		};
		IntentFilter intentFilter =
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(broadcastReceiver, intentFilter);

		localBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onRefreshToken(context, intent);
			}
		};
		IntentFilter localIntentFilter = new IntentFilter(
				ActivityCoachEvents.ACTION_FCM_TOKEN_REFRESH);
		LocalBroadcastManager.getInstance(context).registerReceiver(
				localBroadcastReceiver, localIntentFilter);

		checkRegisterToken(context);
	}

	public static FcmTokenRegistrationHandler getInstance() {
		return instance;
	}

	public static void setInstance(FcmTokenRegistrationHandler value) {
		instance = value;
	}

	/**
	 * A second call returns at the closed check. Pending jobs are cancelled on a new thread, from
	 * an array copy of the list, and the list is then cleared.
	 */
	public void close(Context context) {
		synchronized (lock) {
			if (closed)
				return;
			closed = true;
			if (localBroadcastReceiver != null) {
				LocalBroadcastManager.getInstance(context).unregisterReceiver(
						localBroadcastReceiver);
				localBroadcastReceiver = null;
			}
			if (broadcastReceiver != null) {
				context.unregisterReceiver(broadcastReceiver);
				broadcastReceiver = null;
			}
			if (!jobs.isEmpty()) {
				new Thread() {
					@Override
					public void run() {
						Job[] jobsCopy = jobs.toArray(new Job[0]);
						regRunner.cancelJobs(jobsCopy);
						jobs.clear();
					}
				}.start();
			}
		}
	}

	/**
	 * Requests a token only when the handler is open, the network is connected and no token is
	 * registered yet. The result arrives later in onCompleteGetTokenTask, which rechecks the same
	 * three conditions because they may have changed meanwhile.
	 */
	public void checkRegisterToken(Context context) {
		synchronized (lock) {
			if (closed || !networkConnected || fcmTokenRegistered)
				return;
			FirebaseApp.initializeApp(context);
			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
					task -> onCompleteGetTokenTask(context, task));
		}
	}

	private void onCompleteGetTokenTask(Context context, Task<String> task) {
		if (closed || !networkConnected || fcmTokenRegistered)
			return;
		if (!task.isSuccessful()) {
			String message;
			if (task.getException() != null) {
				message = "Get Firebase token failed: " +
						task.getException().getMessage();
			} else {
				message = "Get Firebase token failed";
			}
			logger.warn(message, task.getException());
			return;
		}
		logger.info("Register FCM token");
		String token = task.getResult();
		// The token is marked registered as soon as the job is posted, not when it finishes. A
		// cancel or error callback resets the flag so that a later network change can retry.
		fcmTokenRegistered = true;
		jobs.add(regRunner.postRegister(context, token,
				new RegistrationListener()));
	}

	private void onRefreshToken(Context context, Intent intent) {
		logger.info("Refresh FCM token");
		// Clears the registered flag and posts a registration for the token carried in the
		// broadcast extra, without checking network state first.
		fcmTokenRegistered = false;
		String token = intent.getStringExtra(
				ActivityCoachEvents.EXTRA_FCM_TOKEN);
		jobs.add(regRunner.postRegister(context, token,
				new RegistrationListener()));
	}

	private void updateNetworkState(Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		// With no active network, connected is false. Only a change of state is acted on: going
		// from false to true triggers checkRegisterToken, and repeated broadcasts with the same
		// state return early.
		boolean connected = (activeNetwork != null &&
				activeNetwork.isConnected());
		synchronized (lock) {
			if (networkConnected == connected)
				return;
			networkConnected = connected;
			if (networkConnected) {
				logger.info("Check FCM token on network connected");
				checkRegisterToken(context);
			}
		}
	}

	/**
	 * Removes finished jobs from the pending list. Errors are handled exactly like cancellations,
	 * so both clear fcmTokenRegistered. Once the handler is closed, these callbacks do nothing.
	 */
	private class RegistrationListener implements
			FcmTokenRegistrationRunner.RegistrationListener {
		@Override
		public void jobCompleted(Job job) {
			synchronized (lock) {
				if (closed)
					return;
				jobs.remove(job);
			}
		}

		@Override
		public void jobCancelled(Job job) {
			synchronized (lock) {
				if (closed)
					return;
				jobs.remove(job);
				fcmTokenRegistered = false;
			}
		}

		@Override
		public void jobError(Job job, Exception exception) {
			jobCancelled(job);
		}
	}
}
