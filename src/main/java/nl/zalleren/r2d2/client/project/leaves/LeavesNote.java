/*
 * Persisted note record on UTCSample with a title and a body text, both typed TEXT_MB4 for the
 * database, the same type ChatMessage uses for its message.
 */
package nl.zalleren.r2d2.client.project.leaves;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Note that the user wrote (table "leaves_notes").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LeavesNote extends UTCSample {
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String title;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String text;

	public LeavesNote() {
	}

	/**
	 * Sets only the user and time; title and text stay null until their setters are called.
	 */
	public LeavesNote(String user, DateTime time) {
		super(user, time);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
