/*
 * Defines the per-user split table for Withings weight samples at version 3. Each upgradeTable
 * call runs one step, chosen by the stored version, and returns the version that step reached.
 */
package nl.zalleren.r2d2.client.sensor.nokiascale;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

public class WithingsWeightSampleTable
		extends DatabaseTableDef<WithingsWeightSample> {
	public static final String NAME = "withings_weight";

	private static final int VERSION = 3;

	public WithingsWeightSampleTable() {
		super(NAME, WithingsWeightSample.class, VERSION);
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

	/**
	 * Version 0 to 1 drops the localTime index; the version 2 to 3 step creates it again.
	 */
	private int upgradeTableV0(Database database, String name)
			throws DatabaseException {
		database.dropIndex(name, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database database, String name)
			throws DatabaseException {
		// Only the table under the base NAME is split per user; any other name just moves to
		// version 2.
		if (!name.equals(NAME)) return 2;
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 2;
	}

	private int upgradeTableV2(Database database, String name)
			throws DatabaseException {
		// A failing index creation is ignored, so the version still becomes 3.
		try {
			database.createIndex(name,
					new DatabaseIndex("localTime", "localTime"));
		} catch (DatabaseException ignored) {
		}
		return 3;
	}
}
