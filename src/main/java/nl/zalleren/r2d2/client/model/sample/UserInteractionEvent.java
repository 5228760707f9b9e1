package nl.zalleren.r2d2.client.model.sample;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonMapper;

import java.util.Map;

import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * An interaction of the user with the app, such as opening a screen or
 * clicking a button. Details are stored as a JSON map in the data column.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UserInteractionEvent extends UTCSample {
	public enum Type {
		STARTUP,
		SHUTDOWN,
		RESUME_ACTIVITY,
		PAUSE_ACTIVITY,
		RESUME_FRAGMENT,
		PAUSE_FRAGMENT,
		BACK_PRESSED,
		BUTTON_CLICK
	}

	@DatabaseField(value=DatabaseType.STRING, index=true)
	private Type type;
	@DatabaseField(DatabaseType.TEXT)
	private String data = null;

	public UserInteractionEvent() {
	}

	public UserInteractionEvent(String user, DateTime time) {
		super(user, time);
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Writes the specified map as JSON to the data column.
	 *
	 * @param dataMap the data map (null clears the data)
	 */
	public void writeDataMap(Map<String,String> dataMap) {
		data = dataMap == null ? null : JsonMapper.generate(dataMap);
	}

	@Override
	public String toString() {
		String result = "UserInteractionEvent " + type + " at " +
				getLocalTime();
		if (data != null)
			result += ": " + data;
		return result;
	}
}
