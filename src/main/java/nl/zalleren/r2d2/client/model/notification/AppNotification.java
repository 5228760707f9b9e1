package nl.zalleren.r2d2.client.model.notification;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.datetime.DateTimeUtils;
import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

/**
 * A notification of a notification class that is scheduled for a user. It
 * becomes active at the time of the sample and stays active until it is
 * ended or the (optional) end time is reached. At the (optional) alarm time
 * the app alerts the user.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AppNotification extends UTCSample {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String notificationClassId;
	@DatabaseField(DatabaseType.DATETIME)
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	private LocalDateTime endTime = null;
	@DatabaseField(DatabaseType.DATETIME)
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	@JsonDeserialize(using=LocalDateTimeDeserializer.class)
	private LocalDateTime alarmTime = null;
	@DatabaseField(DatabaseType.INT)
	private int priority = 0;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String data = null;
	@DatabaseField(DatabaseType.BYTE)
	private boolean alarmTriggered = false;
	@DatabaseField(DatabaseType.BYTE)
	private boolean ended = false;

	public AppNotification() {
	}

	/**
	 * Constructs a new notification that becomes active at the specified
	 * local time in the default time zone.
	 *
	 * @param user the user
	 * @param startTime the start time
	 * @param notificationClassId the ID of the notification class
	 */
	public AppNotification(String user, LocalDateTime startTime,
			String notificationClassId) {
		super(user, DateTimeUtils.localToUtcWithGapCorrection(startTime,
				DateTimeZone.getDefault()));
		this.notificationClassId = notificationClassId;
	}

	public String getNotificationClassId() {
		return notificationClassId;
	}

	public void setNotificationClassId(String notificationClassId) {
		this.notificationClassId = notificationClassId;
	}

	public LocalDateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(LocalDateTime endTime) {
		this.endTime = endTime;
	}

	public LocalDateTime getAlarmTime() {
		return alarmTime;
	}

	public void setAlarmTime(LocalDateTime alarmTime) {
		this.alarmTime = alarmTime;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isAlarmTriggered() {
		return alarmTriggered;
	}

	public void setAlarmTriggered(boolean alarmTriggered) {
		this.alarmTriggered = alarmTriggered;
	}

	public boolean isEnded() {
		return ended;
	}

	public void setEnded(boolean ended) {
		this.ended = ended;
	}

	/**
	 * Returns whether this notification is active at the specified time: it
	 * is not ended, the time is not before the start time, and the time is
	 * before the end time (if any). The end time is compared with the local
	 * time of "now".
	 *
	 * @param now the time
	 * @return true if the notification is active, false otherwise
	 */
	public boolean isActive(DateTime now) {
		if (ended)
			return false;
		if (now.getMillis() < getUtcTime())
			return false;
		return endTime == null || now.toLocalDateTime().isBefore(endTime);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {id: " + getId() +
				", user: " + getUser() + ", class: " + notificationClassId +
				", start: " + getLocalTime() + ", end: " + endTime +
				", alarm: " + alarmTime + ", alarmTriggered: " +
				alarmTriggered + ", ended: " + ended + "}";
	}
}
