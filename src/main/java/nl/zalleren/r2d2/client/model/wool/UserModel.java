/*
 * Persists one UserData per user. The user name goes in an indexed column, and the whole UserData
 * goes in the data column as JSON text, which is generated from and parsed into dataObject.
 * Jackson writes the object form under "data".
 */
package nl.zalleren.r2d2.client.model.wool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.i18n.I18nUtils;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.Locale;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

public class UserModel extends AbstractDatabaseObject {
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String user;
	@DatabaseField(DatabaseType.TEXT_MB4)
	@JsonIgnore
	private String data;
	@JsonProperty("data")
	private UserData dataObject = new UserData();

	public UserModel() {
	}

	public UserModel(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getData() {
		return JsonMapper.generate(dataObject);
	}

	public void setData(String data) throws ParseException {
		dataObject = JsonMapper.parse(data, UserData.class);
	}

	public UserData getDataObject() {
		return dataObject;
	}

	public void setDataObject(UserData data) {
		this.dataObject = data;
	}

	/**
	 * Converts the stored language tag to a Locale and returns null when no language is set or the
	 * tag fails to parse. JsonIgnore keeps this derived value out of the JSON.
	 */
	@JsonIgnore
	public Locale getLocale() {
		String language = getDataObject().getLanguage();
		if (language == null) return null;
		try {
			return I18nUtils.languageTagToLocale(language);
		} catch (ParseException e) {
			return null;
		}
	}
}
