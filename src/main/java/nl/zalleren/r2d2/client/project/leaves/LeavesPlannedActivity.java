/*
 * Planned activity stored as a sample keyed by a local date-time rather than a UTC time. It
 * carries an activity id plus companion and focus text.
 */
package nl.zalleren.r2d2.client.project.leaves;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;

public class LeavesPlannedActivity extends LocalTimeSample {
	/**
	 * The activity id uses the STRING column type, while companion and focus use TEXT_MB4.
	 */
	@DatabaseField(DatabaseType.STRING)
	private String activityId;

	@DatabaseField(DatabaseType.TEXT_MB4)
	private String companion;

	@DatabaseField(DatabaseType.TEXT_MB4)
	private String focus;

	public LeavesPlannedActivity() {
	}

	/**
	 * Passes the id and local time to LocalTimeSample. The three fields of this class stay null
	 * until they are set.
	 */
	public LeavesPlannedActivity(String id, LocalDateTime localTime) {
		super(id, localTime);
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}

	public String getFocus() {
		return focus;
	}

	public void setFocus(String focus) {
		this.focus = focus;
	}

	public String getCompanion() {
		return companion;
	}

	public void setCompanion(String companion) {
		this.companion = companion;
	}
}
