/*
 * Holds one triggered intervention as a UTCSample row: which intervention fired, the target it was
 * meant for, when it ended and whether it is still active. The fields marked with DatabaseField
 * are the stored columns.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class TriggeredIntervention extends UTCSample {
	/**
	 * Intended values for target, although setTarget accepts any string.
	 */
	public static final String TARGET_DESKTOP = "desktop";
	public static final String TARGET_MOBILE = "mobile";

	@DatabaseField(DatabaseType.STRING)
	private String interventionId;

	@DatabaseField(DatabaseType.STRING)
	private String target;

	/**
	 * Stays null until setEndTime is called.
	 */
	@DatabaseField(DatabaseType.ISOTIME)
	private DateTime endTime = null;

	/**
	 * New instances start out active, and the column is indexed.
	 */
	@DatabaseField(value = DatabaseType.BYTE, index = true)
	private boolean active = true;

	public TriggeredIntervention() {
	}

	public TriggeredIntervention(String id, DateTime startTime) {
		super(id, startTime);
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getInterventionId() {
		return interventionId;
	}

	public void setInterventionId(String interventionId) {
		this.interventionId = interventionId;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
