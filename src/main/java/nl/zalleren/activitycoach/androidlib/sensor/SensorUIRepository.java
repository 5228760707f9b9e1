package nl.zalleren.activitycoach.androidlib.sensor;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.sensor.bionic.BionicSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.bionicsuunto.BionicSuuntoSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.fitbit.FitbitSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.goalproject.GOALProjectSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.mox2.Mox2SensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.nokiascale.NokiaScaleSensorUI;
import nl.zalleren.r2d2.client.model.SensorProduct;

/**
 * Contains the user interface components of all sensors that are supported by
 * the mobile app.
 */
public class SensorUIRepository {
	/**
	 * Built on the first getSensors() call and reused afterwards; every caller gets this same list
	 * instance, so a change made by one caller is seen by all.
	 */
	private static List<BaseSensorUI> sensors = null;
	private static final Object LOCK = new Object();

	/**
	 * Returns all available sensors that are supported by the app.
	 * 
	 * @return all available sensors
	 */
	public static List<BaseSensorUI> getSensors() {
		synchronized (LOCK) {
			if (sensors != null)
				return sensors;
			// Adding order sets the iteration order of findSensor, so the first sensor with a
			// matching product wins.
			sensors = new ArrayList<>();
			sensors.add(new BionicSensorUI());
			sensors.add(new BionicSuuntoSensorUI());
			sensors.add(new FitbitSensorUI());
			sensors.add(new GOALProjectSensorUI());
			sensors.add(new Mox2SensorUI());
			sensors.add(new NokiaScaleSensorUI());
			return sensors;
		}
	}

	/**
	 * Returns the implementation of the sensor for the specified product. If a
	 * sensor with the specified product was not found, a runtime error is
	 * thrown.
	 * 
	 * @param product the sensor product
	 * @return the sensor with the specified product
	 */
	public static BaseSensorUI findSensor(SensorProduct product) {
		for (BaseSensorUI sensor : getSensors()) {
			// Compared with ==, so a null product or one with no implementation ends in the
			// RuntimeException below.
			if (sensor.getProduct() == product) {
				return sensor;
			}
		}
		throw new RuntimeException("Implementation not found for sensor " +
				"product " + product);
	}
}
