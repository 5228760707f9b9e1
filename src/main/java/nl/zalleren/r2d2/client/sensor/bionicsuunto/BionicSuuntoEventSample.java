package nl.zalleren.r2d2.client.sensor.bionicsuunto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Start or stop of a measurement session of the Suunto sensor (table "bionic_suunto_events"). The
 * event is "start" or "stop".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BionicSuuntoEventSample extends UTCSample {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String event;

	public BionicSuuntoEventSample() {
	}

	public BionicSuuntoEventSample(String user, DateTime time, String event) {
		super(user, time);
		this.event = event;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	@Override
	public String toString() {
		return "BionicSuuntoEventSample[user=" + getUser() + ", localTime=" +
				getLocalTime() + ", event=" + event + "]";
	}
}
