/*
 * Sample with a UTC timestamp and one persisted TEXT column, data, which this class stores as
 * given without parsing it.
 */
package nl.zalleren.r2d2.client.project.holobalance;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class HolobalanceSample extends UTCSample {
	@DatabaseField(DatabaseType.TEXT)
	private String data;

	/**
	 * The no-argument constructor leaves every field unset until setters fill it.
	 */
	public HolobalanceSample() {
	}

	public HolobalanceSample(String id, DateTime time) {
		super(id, time);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
