package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * A sensor product that a user linked or unlinked at the time of the sample.
 * The sensor specs are a product-specific JSON string. A user has at most one
 * record per sensor product.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LinkedSensor extends UTCSample {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private SensorProduct sensor;
	@DatabaseField(DatabaseType.STRING)
	private String sensorId = null;
	@DatabaseField(DatabaseType.TEXT)
	private String sensorSpecs = null;
	@DatabaseField(DatabaseType.BYTE)
	private boolean linked = false;

	public LinkedSensor() {
	}

	public LinkedSensor(String user, DateTime linkTime) {
		super(user, linkTime);
	}

	public SensorProduct getSensor() {
		return sensor;
	}

	public void setSensor(SensorProduct sensor) {
		this.sensor = sensor;
	}

	public String getSensorId() {
		return sensorId;
	}

	public void setSensorId(String sensorId) {
		this.sensorId = sensorId;
	}

	public String getSensorSpecs() {
		return sensorSpecs;
	}

	public void setSensorSpecs(String sensorSpecs) {
		this.sensorSpecs = sensorSpecs;
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}
}
