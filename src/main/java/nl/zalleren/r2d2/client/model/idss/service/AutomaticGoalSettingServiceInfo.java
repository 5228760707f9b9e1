package nl.zalleren.r2d2.client.model.idss.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.ManualGoalTable;
import nl.zalleren.r2d2.client.model.idss.common.DataUpdatedTable;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Tables of the automatic goal setting service.
 */
public class AutomaticGoalSettingServiceInfo {
	public static final String UPDATED_TABLE_PREFIX = "agsv3_updated_";

	/**
	 * Returns the sample tables for the specified measures. Each measure adds a goal table, an
	 * updated table and a manual goal table, in that order.
	 *
	 * @param measures the measures, for example "weekday_steps"
	 * @return the sample tables
	 */
	public List<DatabaseTableDef<? extends Sample>> getSampleTables(
			String... measures) {
		List<DatabaseTableDef<? extends Sample>> result = new ArrayList<>();
		for (String measure : measures) {
			result.add(new AutomaticGoalTable(measure));
			result.add(new DataUpdatedTable(UPDATED_TABLE_PREFIX + measure));
			result.add(new ManualGoalTable(measure));
		}
		return result;
	}
}
