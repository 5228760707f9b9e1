/*
 * Persisted blood pressure record built on UTCSample, with three integer readings, each marked as
 * an INT database column.
 */
package nl.zalleren.r2d2.client.project.couch;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Blood pressure measurement (mmHg) with heart rate (bpm), table "couch_hbaf_bloodpressure".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CouchHbafBloodPressureSample extends UTCSample {
	@DatabaseField(DatabaseType.INT)
	private int systolic;
	@DatabaseField(DatabaseType.INT)
	private int diastolic;
	@DatabaseField(DatabaseType.INT)
	private int heartRate;

	/**
	 * Leaves all three readings at 0 until the setters run, so a stored 0 cannot be told apart
	 * from a reading that was never set.
	 */
	public CouchHbafBloodPressureSample() {
	}

	/**
	 * Passes only the user and time on to UTCSample; the readings still need their setters.
	 */
	public CouchHbafBloodPressureSample(String user, DateTime time) {
		super(user, time);
	}

	public int getSystolic() {
		return systolic;
	}

	public void setSystolic(int systolic) {
		this.systolic = systolic;
	}

	public int getDiastolic() {
		return diastolic;
	}

	public void setDiastolic(int diastolic) {
		this.diastolic = diastolic;
	}

	public int getHeartRate() {
		return heartRate;
	}

	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
}
