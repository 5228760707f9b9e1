/*
 * Defines the table "paco_interactions" for PacoInteractionEvent records at version 0, marked
 * split by user. Its upgrade hook ignores all its arguments and returns 0.
 */
package nl.zalleren.r2d2.client.project.paco;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class PacoInteractionEventTable
		extends DatabaseTableDef<PacoInteractionEvent> {
	public static final String NAME = "paco_interactions";
	private static final int VERSION = 0;

	public PacoInteractionEventTable() {
		super(NAME, PacoInteractionEvent.class, VERSION);
		setSplitByUser(true);
	}
	
	@Override
	public int upgradeTable(int version, Database db, String physicalTable)
			throws DatabaseException {
		return 0;
	}
}
