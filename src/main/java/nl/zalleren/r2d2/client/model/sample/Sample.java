/*
 * Base for stored samples: holds the user and a local timestamp string, both indexed database
 * fields, and parses that string back into a LocalDateTime.
 */
package nl.zalleren.r2d2.client.model.sample;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

@JsonIgnoreProperties(ignoreUnknown=true)
public abstract class Sample extends AbstractDatabaseObject {
	/**
	 * Millisecond precision and no zone offset; toLocalDateTime parses with this same pattern, so
	 * a localTime written in another layout fails to parse.
	 */
	public static final String LOCAL_TIME_FORMAT =
			"yyyy-MM-dd'T'HH:mm:ss.SSS";
	
	@DatabaseField(index=true, value=DatabaseType.STRING)
	private String user;
	@DatabaseField(index=true, value=DatabaseType.STRING)
	private String localTime;
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String user) {
		this.user = user;
	}

	public String getLocalTime() {
		return localTime;
	}

	public void setLocalTime(String localTime) {
		this.localTime = localTime;
	}

	public LocalDateTime toLocalDateTime() {
		return DateTimeFormat.forPattern(LOCAL_TIME_FORMAT).
				parseLocalDateTime(getLocalTime());
	}
}
