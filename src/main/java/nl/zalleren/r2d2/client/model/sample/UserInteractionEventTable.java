/*
 * Defines the user_interaction table that stores UserInteractionEvent samples, at schema version
 * 0.
 */
package nl.zalleren.r2d2.client.model.sample;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class UserInteractionEventTable
		extends DatabaseTableDef<UserInteractionEvent> {
	public static final String NAME = "user_interaction";

	private static final int VERSION = 0;

	public UserInteractionEventTable() {
		super(NAME, UserInteractionEvent.class, VERSION);
	}

	/**
	 * Version 0 is the only version, so there are no upgrade steps.
	 */
	@Override
	public int upgradeTable(int version, Database database, String table)
			throws DatabaseException {
		// Any stored version is answered with 0, so the table is always treated as current.
		return VERSION;
	}
}
