/*
 * Defines one float-sample table per Fitbit activity resource, with split-by-user on, at schema
 * version 4. upgradeTable runs one step per call and returns the version reached. Step 0 replaces
 * a table stored under a mixed-case name and drops a stray table, step 1 drops the localTime
 * index, step 2 splits by user, and step 3 recreates the index.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.UpgradeTableSplitByUser;

/**
 * The table definition for activity samples from the Fitbit API. The table
 * name is the prefix followed by the lower-case resource name.
 */
public class FitbitActivitySampleTable extends DatabaseTableDef<FloatSample> {
	public static final String NAME_PREFIX = "fitbit_activities_";

	private static final int VERSION = 4;

	/**
	 * Keeps its original casing, because the version-0 step needs it to rebuild the old table
	 * name.
	 */
	private String resource;

	public FitbitActivitySampleTable(String resource) {
		// The resource must not be null, since toLowerCase is called on it; for example,
		// "minutesSedentary" gives the table fitbit_activities_minutessedentary.
		super(NAME_PREFIX + resource.toLowerCase(), FloatSample.class, VERSION);
		this.resource = resource;
		
		setSplitByUser(true);
	}

	public String getResource() {
		return resource;
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		} else if (currentVersion == 2) {
			return upgradeTableV2(database, tableName);
		} else if (currentVersion == 3) {
			return upgradeTableV3(database, tableName);
		} else {
			return VERSION;
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		// Replace a table whose name was not in lower case
		if (!resource.matches("[a-z]+")) {
			database.dropTable(NAME_PREFIX + resource);
			database.initTable(this);
		}

		// The table list is checked first, so the drop runs only when
		// fitbit_activities_minutesVeryActivy exists.
		if (database.selectTables().contains(
				NAME_PREFIX + "minutesVeryActivy")) {
			database.dropTable(NAME_PREFIX + "minutesVeryActivy");
		}

		return 1;
	}
	
	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		database.dropIndex(tableName, "localTime");
		return 2;
	}

	private int upgradeTableV2(Database database, String tableName)
			throws DatabaseException {
		// Only the table whose name equals getName() is split; any other name just advances to
		// version 3.
		if (!tableName.equals(getName())) {
			return 3;
		}
		UpgradeTableSplitByUser.upgradeSplit(database, this);
		return 3;
	}

	private int upgradeTableV3(Database database, String tableName)
			throws DatabaseException {
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 4;
	}
}
