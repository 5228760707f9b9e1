/*
 * Sensor definition for the NONE product, which has no sample tables; getSampleTables returns a
 * new empty list on each call.
 */
package nl.zalleren.r2d2.client.sensor.none;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class NoneSensor extends BaseSensor {
	public NoneSensor() {
		super(SensorProduct.NONE);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		return new ArrayList<>();
	}
}
