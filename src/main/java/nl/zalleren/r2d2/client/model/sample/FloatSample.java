/*
 * Stores a sample whose value is a primitive float, saved in a FLOAT database column and exposed
 * through the boxed Float API of NumericSample.
 */
package nl.zalleren.r2d2.client.model.sample;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * A sample with an float value.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FloatSample extends NumericSample<Float> {
	@DatabaseField(DatabaseType.FLOAT)
	private float value = 0;

	public FloatSample() {
	}

	public FloatSample(String user, DateTime time, float value) {
		super(user, time);
		this.value = value;
	}

	@Override
	public Float getValue() {
		return value;
	}

	@Override
	public void setValue(Float value) {
		// Unboxing means a null argument throws NullPointerException.
		this.value = value;
	}

	@Override
	public void setIntValue(int value) {
		// Widening to float can round large ints, for example 16777217 becomes 16777216.
		this.value = value;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " {user: " + getUser() +
				", time: " + getLocalTime() + ", value: " + value + "}";
	}
}
