/*
 * Defines the per-user table for variable history samples at schema version 0.
 */
package nl.zalleren.r2d2.client.model.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class VariableHistoryTable
		extends DatabaseTableDef<VariableHistorySample> {
	public static final String NAME = "wool_variables";

	private static final int VERSION = 0;

	public VariableHistoryTable() {
		super(NAME, VariableHistorySample.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * No upgrades exist yet, so every version given is answered with 0 and the table is left
	 * unchanged.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		return VERSION;
	}
}
