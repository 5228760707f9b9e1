/*
 * Defines the per-user split promove_ima table of UShortSample rows at version 3. Each
 * upgradeTable call applies a single step chosen by fromVersion and returns the version it
 * reaches, so going from 0 to 3 takes three steps.
 */
package nl.zalleren.r2d2.client.sensor.promove3d;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class PromoveImaTable extends DatabaseTableDef<UShortSample> {
	public static final String NAME = "promove_ima";

	private static final int VERSION = 3;

	public PromoveImaTable() {
		super(NAME, UShortSample.class, VERSION);
		setSplitByUser(true);
	}

	@Override
	public int upgradeTable(int fromVersion, Database database, String name)
			throws DatabaseException {
		if (fromVersion == 0) {
			return upgradeTableV0(database, name);
		} else if (fromVersion == 1) {
			return upgradeTableV1(database, name);
		} else if (fromVersion == 2) {
			return upgradeTableV2(database, name);
		}
		return VERSION;
	}

	private int upgradeTableV0(Database database, String name)
			throws DatabaseException {
		database.dropIndex(name, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database database, String name)
			throws DatabaseException {
		// Only the table named NAME is split per user; any other name skips the split and still
		// reports version 2.
		if (!name.equals(NAME)) return 2;
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 2;
	}

	private int upgradeTableV2(Database database, String name)
			throws DatabaseException {
		// Restores the localTime index removed at step 0; a DatabaseException from createIndex
		// propagates, so version 3 is not returned.
		database.createIndex(name, new DatabaseIndex("localTime", "localTime"));
		return 3;
	}
}
