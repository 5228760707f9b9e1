/*
 * Persisted record that ties a user and time, held by UTCSample, to the ID of one bookmarked
 * activity, stored as a STRING column.
 */
package nl.zalleren.r2d2.client.project.leaves;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Activity that the user bookmarked (table "leaves_activity_bookmarks").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LeavesActivityBookmarkRecord extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String activityId;

	public LeavesActivityBookmarkRecord() {
	}

	/**
	 * Sets only the user and time; activityId stays null until setActivityId is called.
	 */
	public LeavesActivityBookmarkRecord(String user, DateTime time) {
		super(user, time);
	}

	public String getActivityId() {
		return activityId;
	}

	public void setActivityId(String activityId) {
		this.activityId = activityId;
	}
}
