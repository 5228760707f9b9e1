/* Stand-in for com.google.firebase.messaging.FirebaseMessaging (not served by Maven Central):
 * gives the registration token of this device, which is made and kept on the device. */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

public class FirebaseMessaging {
	private static final String PREFS_NAME = "com.google.firebase.messaging";
	private static final String KEY_TOKEN = "token";

	private static final Object LOCK = new Object();
	private static FirebaseMessaging instance = null;

	private final Context context;

	private FirebaseMessaging(Context context) {
		this.context = context;
	}

	/**
	 * Returns the instance for the default FirebaseApp.
	 *
	 * @throws IllegalStateException if the default FirebaseApp has not been initialized
	 */
	public static FirebaseMessaging getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new FirebaseMessaging(
						FirebaseApp.getInstance().getApplicationContext());
			}
			return instance;
		}
	}

	/**
	 * Returns a task that completes with the registration token of this device. The token is
	 * generated at the first call and stored in the shared preferences of the app.
	 */
	public Task<String> getToken() {
		Task<String> task = new Task<>();
		String token;
		synchronized (LOCK) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
					Context.MODE_PRIVATE);
			token = prefs.getString(KEY_TOKEN, null);
			if (token == null) {
				byte[] bytes = new byte[32];
				new SecureRandom().nextBytes(bytes);
				token = Base64.encodeToString(bytes, Base64.URL_SAFE |
						Base64.NO_WRAP | Base64.NO_PADDING);
				prefs.edit().putString(KEY_TOKEN, token).apply();
			}
		}
		task.setResult(token);
		return task;
	}
}
