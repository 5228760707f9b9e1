/*
 * Stores one user's food diary preferences as a row holding the user name and a JSON text column.
 * The JSON is generated from the in-memory data object on each read and parsed into a new data
 * object on each write.
 */
package nl.zalleren.r2d2.client.model.fooddiary;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * A database object for storing a user's {@link FoodDiaryPreferencesData}.
 * 
 */
public class FoodDiaryPreferences extends AbstractDatabaseObject {
	@DatabaseField(value=DatabaseType.STRING, index=true)
	private String user;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String data;

	/**
	 * Starts with default preferences, so getData yields JSON for the defaults before setData is
	 * ever called.
	 */
	private FoodDiaryPreferencesData dataObject =
			new FoodDiaryPreferencesData();

	/*
	 * Required by database
	 */
	public FoodDiaryPreferences() {
		// Do nothing
	}

	public FoodDiaryPreferences(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getData() {
		// Serializes on every call, so changes made through getDataObject appear in the next value
		// read.
		return JsonMapper.generate(dataObject);
	}

	public void setData(String data) throws ParseException {
		// If parsing throws ParseException, the assignment never happens and the previous object
		// stays in place.
		dataObject = JsonMapper.parse(data, FoodDiaryPreferencesData.class);
	}

	/*
	 * Getters/setters not required by database
	 */

	public FoodDiaryPreferencesData getDataObject() {
		return dataObject;
	}

	public void setDataObject(FoodDiaryPreferencesData o) {
		dataObject = o;
	}
}
