/*
 * Minimal persisted record on UTCSample with one string field and one int field, giving database
 * tests one column each of the STRING and INT types.
 */
package nl.zalleren.r2d2.client.project.rrdtest;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Record of the database test tables "test_db_objects" and "split_test_db_objects".
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class TestDbObject extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String stringValue;
	@DatabaseField(DatabaseType.INT)
	private int intValue;

	public TestDbObject() {
	}

	/**
	 * Sets only the user and time; stringValue stays null and intValue stays 0 until set.
	 */
	public TestDbObject(String user, DateTime time) {
		super(user, time);
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

	public int getIntValue() {
		return intValue;
	}

	public void setIntValue(int intValue) {
		this.intValue = intValue;
	}
}
