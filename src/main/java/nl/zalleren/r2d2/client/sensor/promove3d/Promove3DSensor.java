/*
 * Sensor definition for the Promove 3D product, whose samples live in the IMA table plus its
 * minute and day tables, returned in that order in a new list on each call.
 */
package nl.zalleren.r2d2.client.sensor.promove3d;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class Promove3DSensor extends BaseSensor {
	public Promove3DSensor() {
		super(SensorProduct.PROMOVE_3D);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new PromoveImaTable());
		result.add(new PromoveImaMinuteTable());
		result.add(new PromoveImaDayTable());
		return result;
	}
}
