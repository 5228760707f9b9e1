/*
 * Persisted reminder record on UTCSample with a type, a time of day and an enabled flag.
 */
package nl.zalleren.r2d2.client.project.paco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Reminder that the user set (table "paco_reminders"). The reminder time is a local time HH:mm.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PacoReminder extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String reminderType;
	/**
	 * Kept as a plain string. Nothing here parses or checks the HH:mm format, so any text is
	 * stored exactly as given.
	 */
	@DatabaseField(DatabaseType.STRING)
	private String reminderTime;
	/**
	 * A boolean under the BYTE type, as ChatMessage uses for its seen flag. It defaults to false,
	 * so a reminder built with either constructor starts disabled.
	 */
	@DatabaseField(DatabaseType.BYTE)
	private boolean enabled;

	public PacoReminder() {
	}

	public PacoReminder(String user, DateTime time) {
		super(user, time);
	}

	public String getReminderType() {
		return reminderType;
	}

	public void setReminderType(String reminderType) {
		this.reminderType = reminderType;
	}

	public String getReminderTime() {
		return reminderTime;
	}

	public void setReminderTime(String reminderTime) {
		this.reminderTime = reminderTime;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
