/*
 * Maps the Bionic Suunto product to three sample tables (steps per minute, steps per day and
 * events), created fresh on each call.
 */
package nl.zalleren.r2d2.client.sensor.bionicsuunto;

import java.util.Arrays;
import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Sensor for Suunto data via Bionic.
 */
public class BionicSuuntoSensor extends BaseSensor {
	public BionicSuuntoSensor() {
		super(SensorProduct.BIONIC_SUUNTO);
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleTables() {
		// Arrays.asList returns a fixed-size list, so callers cannot add or remove tables.
		return Arrays.asList(
				new BionicSuuntoStepsMinuteTable(),
				new BionicSuuntoStepsDayTable(),
				new BionicSuuntoEventTable());
	}
}
