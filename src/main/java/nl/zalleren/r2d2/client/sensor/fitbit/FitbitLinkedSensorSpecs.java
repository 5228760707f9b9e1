/*
 * Holds the read and failed Fitbit scopes that a linked sensor stores as JSON in its specs. parse
 * turns that spec string into this object, and isEqualSensorSpecs uses the result to check whether
 * the stored scopes still match fresh link details.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensor;

/**
 * Sensor specs of a linked Fitbit sensor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FitbitLinkedSensorSpecs extends JsonObject {
	private List<String> readScopes = new ArrayList<>();
	private List<String> failedScopes = new ArrayList<>();

	public List<String> getReadScopes() {
		return readScopes;
	}

	public void setReadScopes(List<String> readScopes) {
		this.readScopes = readScopes;
	}

	public List<String> getFailedScopes() {
		return failedScopes;
	}

	public void setFailedScopes(List<String> failedScopes) {
		this.failedScopes = failedScopes;
	}

	public static FitbitLinkedSensorSpecs parse(LinkedSensor sensor) {
		// Returns null both when no specs are stored and when the JSON cannot be parsed, so
		// callers cannot tell the two cases apart.
		if (sensor.getSensorSpecs() == null) {
			return null;
		}
		try {
			return JsonMapper.parse(sensor.getSensorSpecs(),
					FitbitLinkedSensorSpecs.class);
		} catch (ParseException e) {
			return null;
		}
	}

	public static boolean isEqualSensorSpecs(LinkedSensor sensor,
			FitbitLinkDetails linkDetails) {
		FitbitLinkedSensorSpecs sensorSpecs = parse(sensor);
		// Missing or unreadable specs always count as not equal.
		if (sensorSpecs == null) {
			return false;
		}
		// Lists are compared as sets, so order and duplicates do not matter: ["activity",
		// "heartrate"] equals ["heartrate", "activity", "activity"]. Both lists must be non-null,
		// because the HashSet constructor rejects null.
		if (!new HashSet<>(sensorSpecs.getReadScopes()).equals(
				new HashSet<>(linkDetails.getReadScopes()))) {
			return false;
		}
		if (!new HashSet<>(sensorSpecs.getFailedScopes()).equals(
				new HashSet<>(linkDetails.getFailedScopes()))) {
			return false;
		}
		return true;
	}
}
