/*
 * Holds a sensor reading as a UTCSample. Four string identifiers and values describe the device,
 * the sensor, the event and the reading. They are all plain STRING columns, none indexed, and they
 * stay null until their setters are called.
 */
package nl.zalleren.r2d2.client.project.carebox;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Defines a sensor event.
 */
public class SensorEvent extends UTCSample {
	/**
	 * None of these four columns is indexed, so filtering on them has no index support from this
	 * definition.
	 */
	@DatabaseField(DatabaseType.STRING)
	private String careboxId;
	@DatabaseField(DatabaseType.STRING)
	private String sensorId;
	@DatabaseField(DatabaseType.STRING)
	private String eventId;
	@DatabaseField(DatabaseType.STRING)
	private String value;

	/**
	 * Leaves user, time and all four fields unset.
	 */
	public SensorEvent() {
	}

	public SensorEvent(String user, DateTime dateTime) {
		super(user, dateTime);
	}

	public String getCareboxId() {
		return careboxId;
	}

	public void setCareboxId(String careboxId) {
		this.careboxId = careboxId;
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public String getEventId() {
		return eventId;
	}

	public void setEventId(String eventId) {
		this.eventId = eventId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
