/*
 * Defines the user-split table couch_node_probabilities for CouchNodeProbabilitiesSample records
 * at schema version 0.
 */
package nl.zalleren.r2d2.client.project.couch;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class CouchNodeProbabilitiesTable extends
		DatabaseTableDef<CouchNodeProbabilitiesSample> {
	public static final String NAME = "couch_node_probabilities";
	
	private static final int VERSION = 0;
	
	public CouchNodeProbabilitiesTable() {
		super(NAME, CouchNodeProbabilitiesSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int oldVersion, Database database,
			String collectionName) throws DatabaseException {
		// Reports version 0 for any oldVersion and leaves the database unchanged.
		return 0;
	}
}
