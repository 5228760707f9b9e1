/*
 * Schedules the posting of an application notification at a local date and time. The task data is
 * JSON holding the notification and the time as text; setTaskData restores both and rebuilds the
 * schedule from the time. When run, the task refreshes the active services first, then posts the
 * notification update, using the task context as an Android Context.
 */
package nl.zalleren.activitycoach.androidlib.notification;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.exception.TaskException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.DateTime;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Schedulable task that updates the active services and application
 * notifications at the time when an application notification must be
 * presented to the app user.
 */
public class AppNotificationTask extends AbstractScheduledTask {
	private AppNotification notification;

	/**
	 * Leaves the notification and schedule unset, so setTaskData must be called before
	 * getTaskData, which casts the schedule.
	 */
	public AppNotificationTask() {
	}

	public AppNotificationTask(AppNotification notification,
			LocalDateTime time) {
		this.notification = notification;
		setSchedule(new TaskSchedule.LocalTime(time, true));
	}

	public AppNotification getNotification() {
		return notification;
	}

	@Override
	public String getTaskData() {
		Map<String,Object> data = new LinkedHashMap<>();
		data.put("notification", notification);
		// This pattern must match the one in setTaskData, or stored tasks cannot be read back.
		data.put("time", ((TaskSchedule.LocalTime)getSchedule()).getTime().
				toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
		return JsonMapper.generate(data);
	}

	@Override
	public void setTaskData(String data) throws ParseException {
		Map<String,Object> objs = JsonMapper.parse(data, Map.class);
		notification = JsonMapper.convert(objs.get("notification"),
				AppNotification.class);
		String s = JsonMapper.convert(objs.get("time"), String.class);
		LocalDateTime time;
		DateTimeFormatter formatter =
				DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
		// Joda reports malformed text with IllegalArgumentException, which is rethrown here as a
		// ParseException.
		try {
			time = formatter.parseLocalDateTime(s);
		} catch (IllegalArgumentException e) {
			throw new ParseException("Invalid date/time: " + s);
		}
		setSchedule(new TaskSchedule.LocalTime(time, true));
	}

	@Override
	public void run(Object taskContext, String taskId, DateTime startTime,
			ScheduleParams params) throws TaskException {
		ServiceManager services = AppComponents.get(ServiceManager.class);
		// The task context must be an Android Context, or this cast fails.
		services.updateActiveServices((Context)taskContext);

		ProjectNotificationManager appNotifManager =
				AppComponents.get(ProjectNotificationManager.class);
		appNotifManager.postUpdateNotifications((Context)taskContext);
	}

	@Override
	public String getName() {
		return "AppNotificationTask";
	}

}
