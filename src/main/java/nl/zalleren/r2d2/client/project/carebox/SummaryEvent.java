/*
 * Holds a summary event as a UTCSample, classified by a Type and a Category. The event's own time
 * is kept as a string in eventTime. Both enums map to and from fixed labels: toString gives the
 * label, and fromStringValue looks the label up again. toEventDateTime parses eventTime and places
 * it in the sample's own time zone.
 */
package nl.zalleren.r2d2.client.project.carebox;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Defines a summary event.
 */
public class SummaryEvent extends UTCSample {
	/**
	 * Each constant carries a label whose capitalization differs from the constant name, for
	 * example ALERT has the label "Alert".
	 */
	public enum Type {
		ALERT("Alert"), TREND("Trend"), STAT("Stat");

		private String stringValue;

		Type(String stringValue) {
			this.stringValue = stringValue;
		}

		/**
		 * Performs an exact, case-sensitive match on the label: "Trend" gives TREND, while "TREND"
		 * or null throws IllegalArgumentException.
		 */
		public static Type fromStringValue(String value) {
			for (Type type : values()) {
				if (type.stringValue.equals(value)) {
					return type;
				}
			}
			throw new IllegalArgumentException(String.format(
					"Unknown string value \"%s\" in enum %s", value,
					Type.class.getName()));
		}

		/**
		 * Returns the label rather than the constant name, so string concatenation yields "Alert",
		 * not "ALERT".
		 */
		@Override
		public String toString() {
			return stringValue;
		}
	}

	/**
	 * Uses the same label scheme as Type, for example EAT has the label "Eat".
	 */
	public enum Category {
		LOCATION("Location"), ACTIVITY("Activity"), SLEEP("Sleep"),
		EAT("Eat"), OTHER("Other");

		private String stringValue;

		Category(String stringValue) {
			this.stringValue = stringValue;
		}

		/**
		 * This lookup matches the label too, so "Sleep" finds SLEEP; an unknown value or null
		 * throws.
		 */
		public static Category fromStringValue(String value) {
			for (Category category : values()) {
				if (category.stringValue.equals(value)) {
					return category;
				}
			}
			throw new IllegalArgumentException(String.format(
					"Unknown string value \"%s\" in enum %s", value,
					Category.class.getName()));
		}

		@Override
		public String toString() {
			return stringValue;
		}
	}

	@DatabaseField(DatabaseType.STRING)
	private Type type;
	/**
	 * Only category is indexed among the summary fields.
	 */
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private Category category;
	@DatabaseField(DatabaseType.STRING)
	private String eventId;
	/**
	 * This is stored as text and is only converted to a DateTime on demand in toEventDateTime.
	 */
	@DatabaseField(DatabaseType.STRING)
	private String eventTime;
	@DatabaseField(DatabaseType.TEXT)
	private String value;

	public SummaryEvent() {
	}

	public SummaryEvent(String user, DateTime dateTime) {
		super(user, dateTime);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getEventTime() {
		return eventTime;
	}

	public void setEventTime(String eventTime) {
		this.eventTime = eventTime;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public DateTime toEventDateTime() {
		// Joda parses the string; withZone then moves the instant into the zone from toTimeZone()
		// without changing it.
		return new DateTime(eventTime).withZone(toTimeZone());
	}
}
