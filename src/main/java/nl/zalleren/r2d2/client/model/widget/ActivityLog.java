/*
 * Models one logged activity as a UTC sample: the start instant comes from the parent, duration is
 * stored in seconds, and the end is derived from both. Name, text and a string-to-string
 * annotation map describe it. Annotations live in annotationMap, and getAnnotations and
 * setAnnotations convert that map to and from a JSON string, while JSON output carries the map
 * itself under the name annotations.
 */
package nl.zalleren.r2d2.client.model.widget;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Seconds;

public class ActivityLog extends UTCSample {
	@DatabaseField(DatabaseType.INT)
	private int duration;
	@DatabaseField(DatabaseType.STRING)
	private String activityName;
	@DatabaseField(DatabaseType.STRING)
	private String activityTextResourceId = null;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String activityText;
	@JsonIgnore
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String annotations;
	@JsonProperty("annotations")
	private Map<String, String> annotationMap = new LinkedHashMap<>();
	
	public ActivityLog() {
	}
	
	public ActivityLog(String user, LocalDate date, LocalTime startTime,
			LocalTime endTime) {
		// The date and start time are read as UTC, so the stored timezone is UTC.
		super(user, date.toDateTime(startTime, DateTimeZone.UTC));
		duration = Seconds.secondsBetween(startTime, endTime).getSeconds();
		// An end at or before the start is taken as the next day: start 23:00 and end 01:00 give
		// -79200 + 86400 = 7200 seconds, and equal times give a full day of 86400.
		if (duration <= 0) duration += 24*60*60;
	}
	
	public ActivityLog(ActivityLog other) {
		// Rebuilding through the parent constructor recomputes utcTime, timezone and localTime
		// from the other log's date-time; the map is copied so edits to one log don't change the
		// other.
		super(other.getUser(), other.toDateTime());
		setId(other.getId());
		duration = other.duration;
		activityName = other.activityName;
		activityTextResourceId = other.activityTextResourceId;
		activityText = other.activityText;
		annotations = other.annotations;
		annotationMap = new LinkedHashMap<>(other.annotationMap);
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	/**
	 * Sets start time and end time. Uses the existing date. duration will be
	 * updated based on the start and end time.
	 *
	 * @param startTime start time of the activity
	 * @param endTime end time of the activity
	 */
	public void updateActivityTime(LocalTime startTime, LocalTime endTime) {
		// The date is taken from the stored time in its own timezone and then combined with
		// startTime in UTC, which also resets the timezone to UTC.
		updateDateTime(toDateTime().toLocalDate().toDateTime(startTime,
				DateTimeZone.UTC));
		duration = Seconds.secondsBetween(startTime, endTime).getSeconds();
		if (duration <= 0) duration += 24*60*60;
	}
	
	public String getActivityName() {
		return activityName;
	}
	
	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}
	
	public String getActivityTextResourceId() {
		return activityTextResourceId;
	}
	
	public void setActivityTextResourceId(String activityTextResourceId) {
		this.activityTextResourceId = activityTextResourceId;
	}
	
	public String getActivityText() {
		return activityText;
	}
	
	public void setActivityText(String activityText) {
		this.activityText = activityText;
	}

	public String getAnnotations() {
		return JsonMapper.generate(annotationMap);
	}

	public void setAnnotations(String annotations) throws ParseException {
		this.annotationMap = JsonMapper.parse(annotations, new TypeReference<
				Map<String, String>>() {});
	}
	
	public Map<String, String> getAnnotationMap() {
		return annotationMap;
	}
	
	public void setAnnotationMap(Map<String, String> annotationMap) {
		this.annotationMap = annotationMap;
	}
	
	public LocalDateTime toStartTime() {
		return toDateTime().toLocalDateTime();
	}
	
	/**
	 * The end may fall on the next day, as duration can reach 86400 seconds.
	 */
	public LocalDateTime toEndTime() {
		return toStartTime().plusSeconds(duration);
	}
}
