package nl.zalleren.r2d2.client.sensor;

import java.util.List;

import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Base abstract class for a sensor.
 */
public abstract class BaseSensor {
	private final SensorProduct product;

	/**
	 * Constructs a new object.
	 *
	 * @param product the sensor product
	 */
	protected BaseSensor(SensorProduct product) {
		this.product = product;
	}

	public SensorProduct getProduct() {
		return product;
	}

	@Override
	public String toString() {
		// Delegates to the product, so a sensor built with a null product cannot be printed.
		return product.toString();
	}

	/**
	 * Every table this sensor stores samples in.
	 */
	public abstract List<DatabaseTableDef<?>> getSampleTables();
}
