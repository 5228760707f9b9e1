/*
 * Holds one stored answer: the question ID, the answer time and a map of answer values, which
 * Jackson reads and writes as JSON. The time goes through ISO date/time (de)serializers, unknown
 * JSON properties are skipped, and the data map keeps its insertion order.
 */
package nl.zalleren.r2d2.client.model.questionnaire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.DateTimeFromIsoDateTimeDeserializer;
import eu.woolplatform.utils.json.IsoDateTimeSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * One answer to a question of a questionnaire, stored as JSON inside {@link QuestionnaireData}:
 * {"questionId": "...", "time": "ISO date/time", "data": {...}}.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class QuestionData {
	private String questionId;
	@JsonSerialize(using=IsoDateTimeSerializer.class)
	@JsonDeserialize(using=DateTimeFromIsoDateTimeDeserializer.class)
	private DateTime time;
	private Map<String,Object> data = new LinkedHashMap<>();

	public String getQuestionId() {
		return questionId;
	}

	public void setQuestionId(String questionId) {
		this.questionId = questionId;
	}

	public DateTime getTime() {
		return time;
	}

	public void setTime(DateTime time) {
		this.time = time;
	}

	public Map<String,?> getData() {
		return data;
	}

	/**
	 * The setter copies the given map into a new LinkedHashMap, and null becomes an empty map, so
	 * changes to the caller's map don't reach this answer and data is not set to null here.
	 * getData returns the stored map itself, not a copy.
	 */
	public void setData(Map<String,?> data) {
		this.data = data == null ? new LinkedHashMap<>() :
				new LinkedHashMap<>(data);
	}
}
