/*
 * Stores a sample with an unsigned 16-bit value kept in an int, which holds the full 0 to 65535
 * range that Java's signed short (maximum 32767) cannot; it is saved in an INT column.
 */
package nl.zalleren.r2d2.client.model.sample;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * A sample with an unsigned 16-bit value (0-65535).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class UShortSample extends NumericSample<Integer> {
	@DatabaseField(DatabaseType.INT)
	private int value = 0;

	public UShortSample() {
	}

	/**
	 * Callers pass a value in the 0 to 65535 range; it is stored as given.
	 */
	public UShortSample(String user, DateTime time, int value) {
		super(user, time);
		this.value = value;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public void setValue(Integer value) {
		this.value = value;
	}

	@Override
	public void setIntValue(int value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {user: " + getUser() +
				", time: " + getLocalTime() + ", value: " + value + "}";
	}
}
