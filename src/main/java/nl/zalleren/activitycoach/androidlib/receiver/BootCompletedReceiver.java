/*
 * Logs a startup through the shared UserInteractionLogger component whenever a broadcast arrives;
 * the intent is not inspected. The logging is wrapped in a callback handed to AppInit.run.
 */
package nl.zalleren.activitycoach.androidlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppInit.run(context, new Runnable() {
			@Override
			public void run() {
				onReceivePostInit();
			}
		});
	}

	private void onReceivePostInit() {
		// The component lookup sits here, inside the callback, rather than directly in onReceive.
		AppComponents.get(UserInteractionLogger.class).logStartup();
	}
}
