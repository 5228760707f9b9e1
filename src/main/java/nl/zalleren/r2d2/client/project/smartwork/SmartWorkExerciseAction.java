/*
 * Persisted record on UTCSample of one action on an exercise, holding the exercise ID and the kind
 * of action.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Action of the user on a SmartWork exercise: opening it, closing it or finishing it (table
 * "smartwork_exercise_actions").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class SmartWorkExerciseAction extends UTCSample {
	/**
	 * Three fixed kinds; adding a constant widens what the type field can hold.
	 */
	public enum Type {
		OPEN,
		CLOSE,
		DONE
	}

	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String exerciseId;
	/**
	 * An enum field under the STRING database type. This class does no conversion itself, and type
	 * is null until set.
	 */
	@DatabaseField(DatabaseType.STRING)
	private Type type;

	public SmartWorkExerciseAction() {
	}

	public SmartWorkExerciseAction(String user, DateTime time) {
		super(user, time);
	}

	public String getExerciseId() {
		return exerciseId;
	}

	public void setExerciseId(String exerciseId) {
		this.exerciseId = exerciseId;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
