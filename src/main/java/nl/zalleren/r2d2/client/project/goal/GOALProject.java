/*
 * Declares the GOAL project, whose sample tables come from two reasoning services, each given its
 * own list of questionnaire names; it returns null for sensors and object tables.
 */
package nl.zalleren.r2d2.client.project.goal;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.idss.service.AutomaticGoalSettingServiceInfo;
import nl.zalleren.r2d2.client.model.idss.service.LifestyleReasonerServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class GOALProject extends BaseProject {
	public GOALProject() {
		super("goal", "GOAL");
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		// Eight names: the four weekday totals and the four week scores.
		String[] reasoningQuestionnaires =
				new String[] { "weekday_activeminutes",
					"weekday_floorsclimbed", "weekday_metminutes",
					"weekday_steps", "week_score_attention",
					"week_score_memory", "week_score_reasoning",
					"week_score_trivia" };
		// Twelve names: the reasoning eight plus the four week totals for active minutes, floors
		// climbed, MET minutes and steps.
		String[] goalSettingQuestionnaires = new String[] {
			"weekday_activeminutes", "weekday_floorsclimbed",
			"weekday_metminutes", "weekday_steps", "week_activeminutes",
			"week_floorsclimbed", "week_metminutes", "week_steps",
			"week_score_attention", "week_score_memory",
			"week_score_reasoning", "week_score_trivia" };
		// Lifestyle reasoner tables come first, then the goal setting tables; each service gets
		// only its own name list.
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.addAll(new LifestyleReasonerServiceInfo()
				.getSampleTables(reasoningQuestionnaires));
		tables.addAll(new AutomaticGoalSettingServiceInfo()
				.getSampleTables(goalSettingQuestionnaires));
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}
}
