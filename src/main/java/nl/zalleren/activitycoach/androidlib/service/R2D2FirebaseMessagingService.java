/*
 * Turns Firebase Cloud Messaging callbacks into local broadcasts for the app. Each callback is
 * posted to a Handler made in onCreate and then passed through AppInit.run. The post-init step
 * returns early once onDestroy has set destroyed. A new token is broadcast as an FCM token
 * refresh. A message is offered first to the current project's FCM handler; otherwise it is parsed
 * into PushMessageData and sent as the push-to-sync broadcast that R2D2DatabaseWatchSynchronizer
 * listens for.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.r2d2.client.model.PushMessageData;

import org.slf4j.Logger;

/**
 * Service which handles Firebase Cloud Messages. A received message is first
 * passed to the custom FCM handler of the project, if set. If that handler
 * does not handle the message, the message data is parsed to a
 * {@link PushMessageData} object and broadcast as a push-to-sync message.
 */
public class R2D2FirebaseMessagingService extends
		FirebaseMessagingService {
	private static final String LOGTAG = R2D2FirebaseMessagingService.class.
			getSimpleName();

	/**
	 * Bound to the thread that ran onCreate; both Firebase callbacks move their work onto it.
	 */
	private Handler handler;
	/**
	 * Checked in each post-init step, the last point before a broadcast, so work queued before
	 * onDestroy sends nothing afterwards.
	 */
	private boolean destroyed = false;

	@Override
	public void onCreate() {
		super.onCreate();

		handler = new Handler();
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		handler.post(() -> onNewTokenUi(token));
	}

	private void onNewTokenUi(String token) {
		AppInit.run(getBaseContext(), () -> onNewTokenPostInit(token));
	}

	private void onNewTokenPostInit(String token) {
		if (destroyed) return;
		LocalBroadcastManager broadcastMgr = LocalBroadcastManager.
				getInstance(getBaseContext());
		Intent broadcastIntent = new Intent(
				"nl.zalleren.activitycoach.FCM_TOKEN_REFRESH");
		broadcastIntent.putExtra("token", token);
		broadcastMgr.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		super.onMessageReceived(message);
		handler.post(() -> onMessageReceivedUi(message));
	}

	private void onMessageReceivedUi(RemoteMessage message) {
		AppInit.run(getBaseContext(), () -> onMessageReceivedPostInit(message));
	}

	private void onMessageReceivedPostInit(RemoteMessage message) {
		if (destroyed) {
			return;
		}

		Logger logger = AppComponents.getLogger(LOGTAG);
		logger.info("Received push message: " + message.getData());

		AppState state = AppState.getInstance();
		ProjectFcmHandler projectFcmHandler = null;
		// A project handler is looked up only when isInitialProjectSync is true; otherwise the
		// message goes straight to parsing. A handler returning true consumes the message.
		if (state.isInitialProjectSync()) {
			BaseProjectUI project = ProjectUIRepository.findProjectByCode(
					state.getProject().getCode());
			projectFcmHandler = project.getProjectFcmHandler();
		}
		if (projectFcmHandler != null && projectFcmHandler.receiveMessage(
				getBaseContext(), message)) {
			return;
		}

		PushMessageData data;
		try {
			data = JsonMapper.convert(message.getData(),
					PushMessageData.class);
		} catch (ParseException ex) {
			// A message that cannot be parsed is logged and dropped, with no broadcast.
			logger.error("Failed to parse push message: " + ex.getMessage(), ex);
			return;
		}

		Intent intent = new Intent("nl.zalleren.activitycoach.PUSH_TO_SYNC");
		intent.putExtra("project", data.getProject());
		// The flag arrives as a string. Boolean.parseBoolean yields true only for "true" in any
		// case, so null or any other text becomes false, and the extra is always present for the
		// receiver.
		boolean objectDb = Boolean.parseBoolean(data.getIsObjectDb());
		intent.putExtra("isObjectDb", objectDb);
		intent.putExtra("table", data.getTable());
		intent.putExtra("user", data.getUser());
		LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(
				intent);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		super.onDestroy();
	}
}
