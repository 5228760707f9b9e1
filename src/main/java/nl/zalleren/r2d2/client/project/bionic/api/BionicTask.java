package nl.zalleren.r2d2.client.project.bionic.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Top-level JSON document of a measured session (task) that is posted to the Bionic platform. The
 * date is the start time in epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class BionicTask {
	private String task;
	private long date;
	private String timezone;
	private List<BionicEvent> events = new ArrayList<>();

	public BionicTask() {
	}

	public String getTask() {
		return task;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(String timezone) {
		this.timezone = timezone;
	}

	public List<BionicEvent> getEvents() {
		return events;
	}

	public void setEvents(List<BionicEvent> events) {
		this.events = events;
	}

	public void addEvent(BionicEvent event) {
		events.add(event);
	}
}
