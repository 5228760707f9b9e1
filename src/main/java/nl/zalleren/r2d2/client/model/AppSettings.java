package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * App settings of a user, stored as a JSON string, valid from the time of
 * the sample.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AppSettings extends UTCSample {
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String settings = null;

	public AppSettings() {
	}

	public AppSettings(String user, DateTime time) {
		super(user, time);
	}

	public String getSettings() {
		return settings;
	}

	public void setSettings(String settings) {
		this.settings = settings;
	}
}
