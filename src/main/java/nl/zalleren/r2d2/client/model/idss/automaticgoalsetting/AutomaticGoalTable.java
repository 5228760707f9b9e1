package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * The database table for storing automatic goals.
 * The table name depends on the goal measure.
 */
public class AutomaticGoalTable extends DatabaseTableDef<AutomaticGoal> {
	private static final String NAME_PREFIX = "agsv3_goals_";
	private static final int VERSION = 0;
	private String measure;
	
	/**
	 * Creates a new automatic goal table.
	 * @param measure the goal measure
	 */
	public AutomaticGoalTable(String measure) {
		// Each measure gets its own table, for example measure steps gives agsv3_goals_steps.
		super(
				NAME_PREFIX + measure,
				AutomaticGoal.class,
				VERSION);
		this.measure = measure;
		setSplitByUser(true);
	}
	
	/**
	 * @return the goal measure of this table
	 */
	public String getMeasure() {
		return measure;
	}
	
	@Override
	public int upgradeTable(int version, Database database, String tableName)
			throws DatabaseException {
		// No upgrades exist, so this always reports version 0 regardless of the stored version.
		return 0;
	}
}
