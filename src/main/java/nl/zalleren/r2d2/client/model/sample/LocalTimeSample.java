package nl.zalleren.r2d2.client.model.sample;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.joda.time.LocalDateTime;

@JsonIgnoreProperties(ignoreUnknown=true)
public class LocalTimeSample extends Sample {
	public LocalTimeSample() {
	}

	/**
	 * Keeps only the wall-clock time, formatted with LOCAL_TIME_FORMAT. No UTC instant or zone is
	 * stored for this kind of sample.
	 */
	public LocalTimeSample(String user, LocalDateTime time) {
		setUser(user);
		setLocalTime(time.toString(LOCAL_TIME_FORMAT));
	}
	
	/**
	 * Sets the time of the sample to the specified value.
	 * 
	 * @param time the time
	 */
	public void updateLocalDateTime(LocalDateTime time) {
		setLocalTime(time.toString(LOCAL_TIME_FORMAT));
	}
}
