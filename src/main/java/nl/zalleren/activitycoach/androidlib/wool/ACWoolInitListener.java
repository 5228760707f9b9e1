/*
 * Copies the results of a successful ACWoolInitJob into the shared ACWoolState. It does so only
 * when ACWoolState is not yet initialised and the project main fragment is visible; otherwise the
 * results are discarded.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;

/**
 * A database job listener for WOOL initialization.
 */
public class ACWoolInitListener extends DatabaseJobAdapter<Object> {
	private Context context;

	public ACWoolInitListener(Context context) {
		this.context = context;
	}

	@Override
	public void onSuccess(DatabaseJob<Object> job, Object result) {
		if (ACWoolState.isInitialized()) {
			// WOOL was already initialized
			return;
		}
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			// The project main fragment is not visible
			return;
		}
		ACWoolInitJob initJob = (ACWoolInitJob)job;
		// A failed init stores nothing, and its parse exception is not read here.
		if (initJob.isInitSuccess()) {
			ACWoolState.setServiceConfig(initJob.getConfig());
			ACWoolState.setServiceManager(initJob.getServiceManager());
			ACWoolState.setUserService(initJob.getUserService());
		}
	}
}
