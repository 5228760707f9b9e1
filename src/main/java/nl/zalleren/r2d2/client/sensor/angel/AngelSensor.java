/*
 * Ties the Angel product to its single sample table, the steps table, returning a new list with a
 * new definition on each call.
 */
package nl.zalleren.r2d2.client.sensor.angel;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class AngelSensor extends BaseSensor {
	public AngelSensor() {
		super(SensorProduct.ANGEL);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new AngelSensorStepsTable());
		return result;
	}
}
