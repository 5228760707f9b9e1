/*
 * Registers the Android accelerometer product with the base sensor and lists its two sample
 * tables, minute table first and day table second.
 */
package nl.zalleren.r2d2.client.sensor.androidaccelerometer;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Sensor for the Android accelerometer.
 */
public class AndroidAccelerometerSensor extends BaseSensor {
	public AndroidAccelerometerSensor() {
		super(SensorProduct.ANDROID_ACCELEROMETER);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		// A new list with new table definitions is built on every call, so a caller may change it
		// without affecting later calls.
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new AndroidAccelerometerImaMinuteTable());
		result.add(new AndroidAccelerometerImaDayTable());
		return result;
	}
}
