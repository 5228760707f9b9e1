/*
 * Sensor definition for the Nokia scale product, whose sample storage is the single Withings
 * weight table.
 */
package nl.zalleren.r2d2.client.sensor.nokiascale;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class NokiaScale extends BaseSensor {
	public NokiaScale() {
		super(SensorProduct.NOKIA_SCALE);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		// A new list is built on every call.
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new WithingsWeightSampleTable());
		return result;
	}
}
