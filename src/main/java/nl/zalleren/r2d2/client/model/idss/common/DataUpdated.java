package nl.zalleren.r2d2.client.model.idss.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;

import org.joda.time.DateTime;

/**
 * Marker that a service (re)computed its data. The sample time is the time of the update.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class DataUpdated extends UTCSample {
	public DataUpdated() {
	}

	public DataUpdated(String user, DateTime time) {
		super(user, time);
	}
}
