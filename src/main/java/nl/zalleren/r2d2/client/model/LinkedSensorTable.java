/*
 * Ties LinkedSensor records to version 0 of a table whose name differs from the "linked_sensors"
 * of LinkedSensorV0Table, so old and new records sit in separate tables.
 */
package nl.zalleren.r2d2.client.model;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LinkedSensorTable extends DatabaseTableDef<LinkedSensor> {
	public static final String NAME = "linked_sensors_v1";

	private static final int VERSION = 0;

	public LinkedSensorTable() {
		super(NAME, LinkedSensor.class, VERSION);
	}

	/**
	 * Version 0 is the only version, so there are no upgrade steps.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		// Any version passed in yields VERSION.
		return VERSION;
	}
}
