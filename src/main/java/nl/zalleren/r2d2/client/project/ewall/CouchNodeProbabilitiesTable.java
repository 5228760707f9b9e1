/*
 * Defines the couch node probabilities sample table at version 0, split by user; EwallProject adds
 * an instance of it to its sample tables.
 */
package nl.zalleren.r2d2.client.project.ewall;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class CouchNodeProbabilitiesTable
		extends DatabaseTableDef<CouchNodeProbabilitiesSample> {
	public static final String NAME = "couch_node_probabilities";

	private static final int VERSION = 0;

	public CouchNodeProbabilitiesTable() {
		super(NAME, CouchNodeProbabilitiesSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
							String tableName) throws DatabaseException {
		// Returns 0, the same as VERSION, without touching the database.
		return 0;
	}
}
