/* Stand-in for com.google.firebase.FirebaseApp (not served by Maven Central): the default app,
 * which holds the application context. */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
	private static final Object LOCK = new Object();
	private static FirebaseApp defaultApp = null;

	private final Context context;

	private FirebaseApp(Context context) {
		this.context = context;
	}

	/**
	 * Initializes the default app if that was not done yet, and returns it.
	 */
	public static FirebaseApp initializeApp(Context context) {
		synchronized (LOCK) {
			if (defaultApp == null) {
				Context appContext = context.getApplicationContext();
				defaultApp = new FirebaseApp(appContext != null ? appContext :
						context);
			}
			return defaultApp;
		}
	}

	/**
	 * Returns the default app.
	 *
	 * @throws IllegalStateException if the default app has not been initialized
	 */
	public static FirebaseApp getInstance() {
		synchronized (LOCK) {
			if (defaultApp == null) {
				throw new IllegalStateException(
						"Default FirebaseApp is not initialized");
			}
			return defaultApp;
		}
	}

	public Context getApplicationContext() {
		return context;
	}
}
