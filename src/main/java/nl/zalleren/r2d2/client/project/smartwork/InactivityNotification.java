/*
 * Holds one inactivity notification as a JSON object: a priority, the time of the notification, a
 * dialogue name, and optionally the start and end of an inactivity period. Jackson reads and
 * writes it and skips unknown properties. The three Joda LocalDateTime fields go through the
 * library's own serializer and deserializer pair. Apart from the dialogue-name constants, the
 * class only carries data, with plain getters and setters and no checks on the values.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.JsonObject;
import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

import org.joda.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InactivityNotification extends JsonObject {
	/**
	 * The four base dialogue names, one per numbered stage. Each *_NOTIF constant below is the
	 * matching name with "-notification" appended; for example, WOOL_REMINDER_NOTIF ends in
	 * "-04-reminders-notification".
	 */
	public static final String WOOL_INTRO =
			"amelia-intervention-inactivity-01-introduction";
	public static final String WOOL_NO_INACTIVITIES =
			"amelia-intervention-inactivity-02-no-inactivities";
	public static final String WOOL_SUMMARY =
			"amelia-intervention-inactivity-03-day-summary";
	public static final String WOOL_REMINDER =
			"amelia-intervention-inactivity-04-reminders";
	public static final String WOOL_INTRO_NOTIF = WOOL_INTRO + "-notification";
	public static final String WOOL_NO_INACTIVITIES_NOTIF =
			WOOL_NO_INACTIVITIES + "-notification";
	public static final String WOOL_SUMMARY_NOTIF =
			WOOL_SUMMARY + "-notification";
	public static final String WOOL_REMINDER_NOTIF =
			WOOL_REMINDER + "-notification";

	public enum Priority {
		LOW, HIGH
	}
	
	/**
	 * Null until it is set, because neither LOW nor HIGH is assumed by default.
	 */
	private Priority priority = null;
	/**
	 * The same custom serializer and deserializer pair converts each LocalDateTime field to and
	 * from JSON, and keeps the three time fields in one format.
	 */
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	private LocalDateTime notifTime;
	private String notifDialogue;
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	private LocalDateTime inactivityStartTime = null;
	@JsonDeserialize(using = LocalDateTimeDeserializer.class)
	@JsonSerialize(using = LocalDateTimeSerializer.class)
	private LocalDateTime inactivityEndTime = null;

	public Priority getPriority() {
		return priority;
	}

	public void setPriority(Priority priority) {
		this.priority = priority;
	}

	public LocalDateTime getNotifTime() {
		return notifTime;
	}

	public void setNotifTime(LocalDateTime notifTime) {
		this.notifTime = notifTime;
	}

	public String getNotifDialogue() {
		return notifDialogue;
	}

	public void setNotifDialogue(String notifDialogue) {
		this.notifDialogue = notifDialogue;
	}

	public LocalDateTime getInactivityStartTime() {
		return inactivityStartTime;
	}

	public void setInactivityStartTime(LocalDateTime inactivityStartTime) {
		this.inactivityStartTime = inactivityStartTime;
	}

	public LocalDateTime getInactivityEndTime() {
		return inactivityEndTime;
	}

	public void setInactivityEndTime(LocalDateTime inactivityEndTime) {
		this.inactivityEndTime = inactivityEndTime;
	}
}
