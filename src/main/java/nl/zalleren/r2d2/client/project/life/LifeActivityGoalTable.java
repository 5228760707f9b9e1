package nl.zalleren.r2d2.client.project.life;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Activity goals stored as IntSample rows.
 */
public class LifeActivityGoalTable extends DatabaseTableDef<IntSample> {
	public static final String NAME = "activity_goals";
	private static final int VERSION = 2;

	public LifeActivityGoalTable() {
		super(NAME, IntSample.class, VERSION);
	}

	/**
	 * Each branch advances exactly one version, so reaching 2 from 0 takes two calls: 0 to 1 drops
	 * the localTime index, and 1 to 2 recreates it.
	 */
	@Override
	public int upgradeTable(int currentVersion, Database database, String tableName)
			throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		}
		// Version 2 and above are returned unchanged.
		return VERSION;
	}

	/**
	 * Upgrade table to version 1:
	 * <ol>
	 *     <li>Drop <code>localTime</code> index.</li>
	 * </ol>
	 *
	 * @param database the database.
	 * @param tableName the table name.
	 * @return the new table version.
	 * @throws DatabaseException if a database error occurs.
	 */
	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.dropIndex(tableName, "localTime");
		return 1;
	}

	/**
	 * Upgrade table to version 2:
	 * <ol>
	 *     <li>Add <code>localTime</code> index again.</li>
	 * </ol>
	 *
	 * @param database the database.
	 * @param tableName the table name.
	 * @return the new table version.
	 * @throws DatabaseException if a database error occurs.
	 */
	private int upgradeTableV1(Database database, String tableName) throws DatabaseException {
		// The index name and the indexed column are both "localTime".
		database.createIndex(tableName, new DatabaseIndex("localTime", "localTime"));
		return 2;
	}
}
