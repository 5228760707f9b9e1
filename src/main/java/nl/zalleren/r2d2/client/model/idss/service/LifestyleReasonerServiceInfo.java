package nl.zalleren.r2d2.client.model.idss.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.LRAverageSampleTable;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.LRClassifiedSampleTable;
import nl.zalleren.r2d2.client.model.idss.common.DataUpdatedTable;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Tables of the lifestyle reasoner service.
 */
public class LifestyleReasonerServiceInfo {
	public static final String PROCESSED_TABLE_PREFIX = "lrv3_processed_";

	/**
	 * Returns the sample tables for the specified measures. Each measure adds an average table,
	 * a classified table and a processed table, in that order.
	 *
	 * @param measures the measures, for example "weekday_steps"
	 * @return the sample tables
	 */
	public List<DatabaseTableDef<? extends Sample>> getSampleTables(
			String... measures) {
		List<DatabaseTableDef<? extends Sample>> result = new ArrayList<>();
		for (String measure : measures) {
			result.add(new LRAverageSampleTable(measure));
			result.add(new LRClassifiedSampleTable(measure));
			result.add(new DataUpdatedTable(PROCESSED_TABLE_PREFIX + measure));
		}
		return result;
	}
}
