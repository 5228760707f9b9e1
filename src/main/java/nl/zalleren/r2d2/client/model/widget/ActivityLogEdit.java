/*
 * Records one create, update or delete of an activity log as a UTC sample, with the affected date
 * and copies of the log before and after the edit. Each copy is held as an ActivityLog object; the
 * string getters and setters convert it to and from JSON for the TEXT_MB4 database columns, while
 * JSON output carries the objects themselves under oldLog and newLog. A missing copy is null both
 * as object and as string.
 */
package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class ActivityLogEdit extends UTCSample {
	public static enum Type {
		CREATE, UPDATE, DELETE
	}

	/**
	 * Indexed DATE column; the SQL date serializer and deserializer set how it is written to and
	 * read from JSON.
	 */
	@DatabaseField(index=true, value=DatabaseType.DATE)
	@JsonSerialize(using=SqlDateSerializer.class)
	@JsonDeserialize(using=SqlDateDeserializer.class)
	private LocalDate date;
	@DatabaseField(DatabaseType.STRING)
	private Type type;

	@JsonIgnore
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String oldLog;
	@JsonProperty("oldLog")
	private ActivityLog oldLogObject = null;
	@JsonIgnore
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String newLog;
	@JsonProperty("newLog")
	private ActivityLog newLogObject = null;
	
	public ActivityLogEdit() {
	}
	
	public ActivityLogEdit(String user, DateTime time) {
		super(user, time);
	}

	public LocalDate getDate() {
		return date;
	}

	public void setDate(LocalDate date) {
		this.date = date;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Returns null when no old log is set, instead of generating JSON for null.
	 */
	public String getOldLog() {
		if (oldLogObject == null) {
			return null;
		} else {
			return JsonMapper.generate(oldLogObject);
		}
	}

	/**
	 * A null string clears the object; malformed JSON throws ParseException before the assignment,
	 * so the previous object stays in place.
	 */
	public void setOldLog(String oldLog) throws ParseException {
		if (oldLog == null) {
			oldLogObject = null;
		} else {
			oldLogObject = JsonMapper.parse(oldLog, ActivityLog.class);
		}
	}

	public String getNewLog() {
		if (newLogObject == null) {
			return null;
		}
		return JsonMapper.generate(newLogObject);
	}

	public void setNewLog(String newLog) throws ParseException {
		if (newLog == null) {
			newLogObject = null;
		} else {
			newLogObject = JsonMapper.parse(newLog, ActivityLog.class);
		}
	}
	
	public ActivityLog getOldLogObject() {
		return oldLogObject;
	}
	
	public void setOldLogObject(ActivityLog oldLogObject) {
		this.oldLogObject = oldLogObject;
	}
	
	public ActivityLog getNewLogObject() {
		return newLogObject;
	}

	public void setNewLogObject(ActivityLog newLogObject) {
		this.newLogObject = newLogObject;
	}
}
