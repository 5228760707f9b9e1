/*
 * Passes each received broadcast's context and intent to the shared AndroidTaskScheduler
 * component's onReceiveAlarm. The lookup and hand-off run inside a callback given to AppInit.run.
 */
package nl.zalleren.activitycoach.androidlib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.AndroidTaskScheduler;
import nl.zalleren.activitycoach.androidlib.AppInit;

public class ScheduledTaskReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		AppInit.run(context, new Runnable() {
			@Override
			public void run() {
				// The parameters of onReceive are final so this anonymous Runnable can capture
				// them.
				onReceivePostInit(context, intent);
			}
		});
	}

	private void onReceivePostInit(Context context, Intent intent) {
		AppComponents.get(AndroidTaskScheduler.class).onReceiveAlarm(context,
				intent);
	}
}
