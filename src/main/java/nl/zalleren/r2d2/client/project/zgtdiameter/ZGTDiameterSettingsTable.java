/*
 * Declares the database table for ZGTDiameterDbSettings under the name zgtdiameter_settings at
 * version 0.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class ZGTDiameterSettingsTable
		extends DatabaseTableDef<ZGTDiameterDbSettings> {
	public static final String NAME = "zgtdiameter_settings";
	private static final int VERSION = 0;

	public ZGTDiameterSettingsTable() {
		super(NAME, ZGTDiameterDbSettings.class, VERSION);
	}

	@Override
	public int upgradeTable(int oldVersion, Database db, String physicalTable)
			throws DatabaseException {
		// No upgrade steps exist, so version 0 is reported for any old version.
		return 0;
	}

}
