/*
 * Lists the sample tables for a set of activity measures: one shared ActivityProcessedTableCompat
 * first, then an average table and a day table for each measure.
 */
package nl.zalleren.r2d2.client.model.idss.compat.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityMeasureCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityProcessedTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.AverageActivityTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.DayActivityTableCompat;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class LRPhysicalActivityServiceInfoCompat {
	public List<DatabaseTableDef<? extends Sample>> getSampleTables(
			List<ActivityMeasureCompat> activityMeasures) {
		List<DatabaseTableDef<? extends Sample>> result = new ArrayList<>();
		
		// Added once, before the loop, so an empty measure list still yields this one table. A
		// null list throws when the loop starts.
		result.add(new ActivityProcessedTableCompat());
		for (ActivityMeasureCompat activityMeasure : activityMeasures) {
			result.add(new AverageActivityTableCompat(activityMeasure));
			result.add(new DayActivityTableCompat(activityMeasure));
		}
		
		return result;
	}
}
