/*
 * Defines the bionic_suunto_events table of BionicSuuntoEventSample rows, split by user, at schema
 * version 0, so upgradeTable has no steps and always reports 0.
 */
package nl.zalleren.r2d2.client.sensor.bionicsuunto;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class BionicSuuntoEventTable extends
		DatabaseTableDef<BionicSuuntoEventSample> {
	public static final String NAME = "bionic_suunto_events";

	private static final int VERSION = 0;

	public BionicSuuntoEventTable() {
		super(NAME, BionicSuuntoEventSample.class, VERSION);

		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		return VERSION;
	}
}
