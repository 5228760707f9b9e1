/*
 * Collects the table definitions for activity and sleep goals from the automaticgoalsetting
 * package. Activity tables come first, then sleep tables. Each group ends with its own
 * GoalsUpdatedTableCompat, which is the automaticgoalsetting class and not the v2 class of the
 * same name.
 */
package nl.zalleren.r2d2.client.model.idss.compat.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityGoalTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityMeasureCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.GoalsUpdatedTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.SleepGoalMeasureCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.SleepGoalTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.type.GoalMainTypeCompat;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class IDSSAutomaticGoalSettingServiceInfoCompat {
	public List<DatabaseTableDef<? extends Sample>> getSampleTables(
			List<ActivityMeasureCompat> activityTypes,
			List<SleepGoalMeasureCompat> sleepTypes) {
		List<DatabaseTableDef<? extends Sample>> result = new ArrayList<>();
		
		// A null or empty list adds nothing, not even its updated table, so two empty lists give
		// an empty result, while two activity types and no sleep types give three entries.
		if (activityTypes != null && !activityTypes.isEmpty()) {
			for (ActivityMeasureCompat type : activityTypes) {
				result.add(new ActivityGoalTableCompat(type));
			}
			result.add(new GoalsUpdatedTableCompat(GoalMainTypeCompat.ACTIVITY));
		}
		if (sleepTypes != null && !sleepTypes.isEmpty()) {
			for (SleepGoalMeasureCompat type : sleepTypes) {
				result.add(new SleepGoalTableCompat(type));
			}
			result.add(new GoalsUpdatedTableCompat(GoalMainTypeCompat.SLEEP));
		}
		
		return result;
	}
}
