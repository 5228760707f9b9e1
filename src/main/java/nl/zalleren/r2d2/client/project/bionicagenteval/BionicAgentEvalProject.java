/*
 * Registers the database tables for the "bionicagenteval" project. Shared table definitions are
 * collected into one list: the tables from WoolServiceInfo come first, then four single tables.
 * The object-table and sensor getters return null.
 */
package nl.zalleren.r2d2.client.project.bionicagenteval;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class BionicAgentEvalProject extends BaseProject {
	public BionicAgentEvalProject() {
		// The first argument is the project code and the second is the display name shown for it.
		super("bionicagenteval", "Bionic Agent Evaluation");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		// The WoolServiceInfo tables are added before the others, so they lead the returned list.
		result.addAll(new WoolServiceInfo().getTables());
		result.add(new QuestionnaireDataTable());
		result.add(new UserInteractionEventTable());
		result.add(new AppNotificationTable());
		result.add(new LinkedSensorTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		return null;
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}
}
