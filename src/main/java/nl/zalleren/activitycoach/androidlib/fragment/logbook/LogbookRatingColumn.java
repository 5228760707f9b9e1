package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import eu.woolplatform.utils.json.JsonObject;

/**
 * A logbook rating column represents a rating column in a logbook, and also for logbook edits.
 */
public class LogbookRatingColumn extends JsonObject {
	/**
	 * The key used for this rating in the activity log's annotation map and in saved state.
	 */
	private String name;
	private int labelResourceId;

	/**
	 * Needed for JSON parsing of restored rating columns.
	 */
	public LogbookRatingColumn() {
	}

	public LogbookRatingColumn(String name, int labelResourceId) {
		this.name = name;
		this.labelResourceId = labelResourceId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getLabelResourceId() {
		return labelResourceId;
	}

	public void setLabelResourceId(int labelResourceId) {
		this.labelResourceId = labelResourceId;
	}
}
