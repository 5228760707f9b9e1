package nl.zalleren.r2d2.client.sensor.promovemini;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.promove3d.PromoveImaDayTable;
import nl.zalleren.r2d2.client.sensor.promove3d.PromoveImaMinuteTable;
import nl.zalleren.r2d2.client.sensor.promove3d.PromoveImaTable;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Promove Mini sensor. It measures IMA (integral of the modulus of the acceleration) like the
 * Promove 3D and stores its data in the same Promove IMA tables.
 */
public class PromoveMiniSensor extends BaseSensor {
	public PromoveMiniSensor() {
		super(SensorProduct.PROMOVE_MINI);
	}

	/**
	 * Returns the three Promove IMA tables in a new list on each call.
	 */
	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new PromoveImaTable());
		result.add(new PromoveImaMinuteTable());
		result.add(new PromoveImaDayTable());
		return result;
	}
}
