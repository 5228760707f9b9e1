/* Stand-in for com.google.firebase.messaging.FirebaseMessagingService (not served by Maven
 * Central): a service that receives push messages as intents and passes them to
 * onMessageReceived(). */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Service that receives push messages. A message is delivered by starting the service with an
 * intent with action {@link #ACTION_MESSAGING_EVENT}, whose string extras are the data of the
 * message. It is passed to {@link #onMessageReceived(RemoteMessage)}.
 */
public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT =
			"com.google.firebase.MESSAGING_EVENT";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
			Map<String,String> data = new LinkedHashMap<>();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				for (String key : extras.keySet()) {
					Object value = extras.get(key);
					if (value != null)
						data.put(key, value.toString());
				}
			}
			onMessageReceived(new RemoteMessage(data));
		}
		return START_NOT_STICKY;
	}

	/**
	 * Called when a push message is received.
	 */
	public void onMessageReceived(RemoteMessage message) {
	}

	/**
	 * Called when the registration token of this device changes.
	 */
	public void onNewToken(String token) {
	}
}
