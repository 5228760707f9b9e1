/*
 * Stores one user's settings as a database object, keeping a ZGTDiameterSettings instance in
 * memory and exposing it to the database as JSON text through getSettings and setSettings.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * ZGTDiameter settings stored in the database.
 */
public class ZGTDiameterDbSettings extends AbstractDatabaseObject {
	/**
	 * Marked as an indexed column in the database.
	 */
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String user;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String settings;
	/**
	 * Defaults to a new settings object, so getSettings yields the JSON of default settings even
	 * before any are set.
	 */
	private ZGTDiameterSettings settingsObj = new ZGTDiameterSettings();

	public ZGTDiameterDbSettings() {
	}

	public ZGTDiameterDbSettings(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getSettings() {
		return JsonMapper.generate(settingsObj);
	}

	public void setSettings(String settings) throws ParseException {
		settingsObj = JsonMapper.parse(settings, ZGTDiameterSettings.class);
	}

	public ZGTDiameterSettings getSettingsObj() {
		return settingsObj;
	}

	public void setSettingsObj(ZGTDiameterSettings settingsObj) {
		this.settingsObj = settingsObj;
	}
}
