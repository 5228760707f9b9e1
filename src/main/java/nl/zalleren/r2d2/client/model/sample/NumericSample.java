/*
 * Base for UTC-timed samples that hold one number of type T, set either as T or from an int.
 */
package nl.zalleren.r2d2.client.model.sample;

import org.joda.time.DateTime;

public abstract class NumericSample<T extends Number> extends UTCSample {
	public NumericSample() {
	}
	
	public NumericSample(String user, DateTime time) {
		super(user, time);
	}
	
	public abstract T getValue();
	
	public abstract void setIntValue(int value);
	
	public abstract void setValue(T value);
}
