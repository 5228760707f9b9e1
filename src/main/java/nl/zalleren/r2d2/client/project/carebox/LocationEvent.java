/*
 * Holds a location sample: a user and timestamp inherited from UTCSample, plus one free-text
 * value.
 */
package nl.zalleren.r2d2.client.project.carebox;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Defines a location event.
 */
public class LocationEvent extends UTCSample {
	/**
	 * This is mapped as TEXT rather than STRING, unlike SensorEvent's value.
	 */
	@DatabaseField(DatabaseType.TEXT)
	private String value;

	public LocationEvent() {
		super();
	}

	public LocationEvent(String user, DateTime dateTime) {
		super(user, dateTime);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
