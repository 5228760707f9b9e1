package nl.zalleren.activitycoach.androidlib.notification;

import org.joda.time.LocalDateTime;

/**
 * A notification period, consisting of a start and end time, with an alarm time
 * on which a system notification should be shown.
 */
public class AppNotificationTime {
	/**
	 * Times are stored as given. Their order is not checked, and there are no setters.
	 */
	private LocalDateTime startTime;
	private LocalDateTime endTime;
	private LocalDateTime alarmTime;

	public AppNotificationTime(LocalDateTime startTime, LocalDateTime endTime,
			LocalDateTime alarmTime) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.alarmTime = alarmTime;
	}

	public LocalDateTime getStartTime() {
		return startTime;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public LocalDateTime getAlarmTime() {
		return alarmTime;
	}

}
