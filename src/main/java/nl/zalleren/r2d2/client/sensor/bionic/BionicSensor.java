package nl.zalleren.r2d2.client.sensor.bionic;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Sensor for the Bionic product.
 */
public class BionicSensor extends BaseSensor {
	public BionicSensor() {
		super(SensorProduct.BIONIC);
	}

	/**
	 * Returns a new empty list on each call, never null.
	 */
	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		// This sensor has no sample tables
		return new ArrayList<>();
	}
}
