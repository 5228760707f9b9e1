/*
 * Lists the tables for goal setting over measure parameters: for each parameter, its goal table,
 * then its updated table, then its manual goal table.
 */
package nl.zalleren.r2d2.client.model.idss.compat.service;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.GoalsUpdatedTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.ManualGoalTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.MeasureParameterCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2.ParameterGoalTableCompat;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class IDSSAutomaticGoalSettingServiceInfoCompatV2 {
	
	public List<DatabaseTableDef<? extends Sample>> getSampleTables(
			List<MeasureParameterCompat> parameters) {
		List<DatabaseTableDef<? extends Sample>> result = new ArrayList<>();
		// The list must not be null. For [STEPS, IMA] the result holds six definitions:
		// idss_ags_goals_steps, idss_ags_updated_steps and manual_goals_steps, then the same three
		// for ima.
		for (MeasureParameterCompat parameter : parameters) {
			result.add(new ParameterGoalTableCompat(parameter));
			result.add(new GoalsUpdatedTableCompat(parameter));
			result.add(new ManualGoalTableCompat(parameter));
		}
		return result;
	}
}
