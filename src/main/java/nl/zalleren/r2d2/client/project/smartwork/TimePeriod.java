/*
 * Immutable pair of start and end local date-times. Jackson reads it through the @JsonCreator
 * constructor and writes it with the serializer classes named on the fields.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.LocalDateTimeDeserializer;
import eu.woolplatform.utils.json.LocalDateTimeSerializer;

import org.joda.time.LocalDateTime;

/**
 * Period between a start and end time (local times). JSON:
 * {"start": "2024-01-01T10:00:00.000", "end": "2024-01-01T11:30:00.000"}.
 */
public class TimePeriod {
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	private final LocalDateTime start;
	@JsonSerialize(using=LocalDateTimeSerializer.class)
	private final LocalDateTime end;

	/**
	 * Takes both values as given and checks neither their order nor whether either is null. An end
	 * before the start is stored as is.
	 */
	@JsonCreator
	public TimePeriod(
			@JsonProperty("start")
			@JsonDeserialize(using=LocalDateTimeDeserializer.class)
			LocalDateTime start,
			@JsonProperty("end")
			@JsonDeserialize(using=LocalDateTimeDeserializer.class)
			LocalDateTime end) {
		this.start = start;
		this.end = end;
	}

	public LocalDateTime getStart() {
		return start;
	}

	public LocalDateTime getEnd() {
		return end;
	}
}
