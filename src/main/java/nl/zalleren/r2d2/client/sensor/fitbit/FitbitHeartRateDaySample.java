package nl.zalleren.r2d2.client.sensor.fitbit;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;

/**
 * Used for daily Fitbit heart rate data samples. The heart rate values are
 * saved as text into the value field.
 */
public class FitbitHeartRateDaySample extends LocalTimeSample {
	/**
	 * The day's heart rate data is kept as encoded text, not as a numeric column.
	 */
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String value;

	/**
	 * Leaves value null until setValue is called.
	 */
	public FitbitHeartRateDaySample() {
	}

	public FitbitHeartRateDaySample(String userId, LocalDateTime localTime) {
		super(userId, localTime);
	}

	/**
	 * Returns the encoded value.
	 * 
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the encoded value.
	 * 
	 * @param value the value
	 */
	public void setValue(String value) {
		this.value = value;
	}
}
