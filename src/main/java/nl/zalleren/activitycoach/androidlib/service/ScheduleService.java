/*
 * Abstract service with start and stop calls, each taking an Android Context.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;

public abstract class ScheduleService {
	public abstract void start(Context context);
	
	public abstract void stop(Context context);
}
