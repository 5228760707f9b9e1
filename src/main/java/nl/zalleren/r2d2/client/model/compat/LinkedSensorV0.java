package nl.zalleren.r2d2.client.model.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Record of the old table "linked_sensors", which is only read when an old
 * app state is converted.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LinkedSensorV0 extends UTCSample {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private SensorProduct sensor;
	@DatabaseField(DatabaseType.BYTE)
	private boolean linked = false;

	public LinkedSensorV0() {
	}

	public SensorProduct getSensor() {
		return sensor;
	}

	public void setSensor(SensorProduct sensor) {
		this.sensor = sensor;
	}

	public boolean isLinked() {
		return linked;
	}

	public void setLinked(boolean linked) {
		this.linked = linked;
	}
}
