/*
 * Holds one Fitbit update sample keyed by UTC time, with a device, a user profile and the last
 * tracker sync time. In JSON the device and profile appear as nested objects under "device" and
 * "userProfile". As database columns they are text columns, and their getters and setters convert
 * between JSON text and the object fields. The sync time uses ISO date-time form both in JSON and
 * in its column.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.DateTimeFromIsoDateTimeDeserializer;
import eu.woolplatform.utils.json.IsoDateTimeSerializer;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitDevice;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitUserProfile;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Update from Fitbit.
 *
 */
public class FitbitUpdateSample extends UTCSample {
	/**
	 * Left out of JSON so that the "device" property maps to deviceObject instead.
	 */
	@JsonIgnore
	@DatabaseField(DatabaseType.TEXT)
	private String device;

	@JsonProperty("device")
	private FitbitDevice deviceObject;

	@JsonDeserialize(using = DateTimeFromIsoDateTimeDeserializer.class)
	@JsonSerialize(using = IsoDateTimeSerializer.class)
	@DatabaseField(DatabaseType.ISOTIME)
	private DateTime lastTrackerSyncTime;

	/**
	 * Left out of JSON so that the "userProfile" property maps to userProfileObject.
	 */
	@JsonIgnore
	@DatabaseField(DatabaseType.TEXT)
	private String userProfile;

	@JsonProperty("userProfile")
	private FitbitUserProfile userProfileObject;

	public FitbitUpdateSample() {
	}

	public FitbitUpdateSample(String id, DateTime time) {
		super(id, time);
	}

	/**
	 * Builds the text from userProfileObject rather than from the userProfile field.
	 */
	public String getUserProfile() {
		return JsonMapper.generate(userProfileObject);
	}

	/**
	 * Parses the JSON into userProfileObject and throws ParseException if the text is not a valid
	 * profile.
	 */
	public void setUserProfile(String json) throws ParseException {
		userProfileObject = JsonMapper.parse(json, FitbitUserProfile.class);
	}

	public FitbitUserProfile getUserProfileObject() {
		return userProfileObject;
	}

	public void setUserProfileObject(FitbitUserProfile userProfileObject) {
		this.userProfileObject = userProfileObject;
	}

	/**
	 * Builds the text from deviceObject rather than from the device field.
	 */
	public String getDevice() {
		return JsonMapper.generate(deviceObject);
	}

	/**
	 * Replaces deviceObject with the parsed device and throws ParseException on invalid JSON.
	 */
	public void setDevice(String json) throws ParseException {
		deviceObject = JsonMapper.parse(json, FitbitDevice.class);
	}

	public FitbitDevice getDeviceObject() {
		return deviceObject;
	}

	public void setDeviceObject(FitbitDevice deviceObject) {
		this.deviceObject = deviceObject;
	}

	public DateTime getLastTrackerSyncTime() {
		return lastTrackerSyncTime;
	}

	public void setLastTrackerSyncTime(DateTime lastTrackerSyncTime) {
		this.lastTrackerSyncTime = lastTrackerSyncTime;
	}
}
