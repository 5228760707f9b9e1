/*
 * Sample that adds one value, the server time of the last tracker synchronization, to the user id
 * and local time passed on to UTCSample. The annotations on that field make it go to and from JSON
 * as an ISO date-time and be stored as an ISO time column.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.compat;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.DateTimeFromIsoDateTimeDeserializer;
import eu.woolplatform.utils.json.IsoDateTimeSerializer;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Old form of the Fitbit update sample.
 */
public class FitbitUpdateSampleV0 extends UTCSample {
	/**
	 * The WOOL server time in which the last tracker synchronization was finished.
	 */
	@JsonDeserialize(using = DateTimeFromIsoDateTimeDeserializer.class)
	@JsonSerialize(using = IsoDateTimeSerializer.class)
	@DatabaseField(DatabaseType.ISOTIME)
	private DateTime lastTrackerSyncTime;

	/**
	 * Creates an empty sample whose fields are filled in afterwards through setters, as JSON
	 * deserialization does.
	 */
	public FitbitUpdateSampleV0() {
	}

	/**
	 * lastTrackerSyncTime stays null until setLastTrackerSyncTime is called.
	 */
	public FitbitUpdateSampleV0(String userId, DateTime localTime) {
		super(userId, localTime);
	}

	public DateTime getLastTrackerSyncTime() {
		return lastTrackerSyncTime;
	}

	public void setLastTrackerSyncTime(DateTime lastTrackerSyncTime) {
		this.lastTrackerSyncTime = lastTrackerSyncTime;
	}
}
