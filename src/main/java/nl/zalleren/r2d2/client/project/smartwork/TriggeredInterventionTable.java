/*
 * Defines the per-user table "triggered_interventions", which holds TriggeredIntervention rows at
 * schema version 0.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class TriggeredInterventionTable extends
		DatabaseTableDef<TriggeredIntervention> {
	public static final String NAME = "triggered_interventions";
	private static final int VERSION = 0;

	public TriggeredInterventionTable() {
		super(NAME, TriggeredIntervention.class, VERSION);
		setSplitByUser(true);
	}

	/**
	 * Returns VERSION for any oldVersion without touching the database, so no migration step runs.
	 */
	@Override
	public int upgradeTable(int oldVersion, Database database, String tablename)
			throws DatabaseException {
		return VERSION;
	}
}
