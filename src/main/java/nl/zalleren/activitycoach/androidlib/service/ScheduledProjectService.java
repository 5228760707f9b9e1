/*
 * Adapts a ProjectService, built with false, to the ScheduleService start and stop calls, passing
 * each call and its Context through unchanged.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;

public class ScheduledProjectService extends ScheduleService {
	private ProjectService projectService;

	public ScheduledProjectService() {
		projectService = new ProjectService(false);
	}

	@Override
	public void start(Context context) {
		projectService.start(context);
	}

	@Override
	public void stop(Context context) {
		projectService.stop(context);
	}
}
