/*
 * Persisted record on UTCSample that names one person and their relation to the user. The name
 * uses the TEXT_MB4 type and the relation is a plain STRING column.
 */
package nl.zalleren.r2d2.client.project.leaves;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Person in the social network of the user (table "leaves_persons").
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class LeavesPerson extends UTCSample {
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String name;
	@DatabaseField(DatabaseType.STRING)
	private String relation;

	public LeavesPerson() {
	}

	/**
	 * Sets only the user and time; name and relation stay null until set.
	 */
	public LeavesPerson(String user, DateTime time) {
		super(user, time);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRelation() {
		return relation;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}
}
