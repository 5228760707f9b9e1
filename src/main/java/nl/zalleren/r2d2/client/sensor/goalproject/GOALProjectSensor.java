/*
 * Ties the GOAL project product to the base sensor class and reports an empty list of sample
 * tables.
 */
package nl.zalleren.r2d2.client.sensor.goalproject;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Sensor for the GOAL project. It has no sample tables.
 */
public class GOALProjectSensor extends BaseSensor {
	public GOALProjectSensor() {
		super(SensorProduct.GOAL_PROJECT);
	}
	
	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		// A new list is built on each call, so a caller that adds to it does not change later
		// results.
		return new ArrayList<DatabaseTableDef<?>>();
	}
}
