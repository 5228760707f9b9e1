/*
 * Defines the ZGT Healthy Mind project: four sample tables for questionnaire data, notifications,
 * linked sensors and user interaction events, no object tables or sensors, and a fixed username
 * domain.
 */
package nl.zalleren.r2d2.client.project.zgthealthymind;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * ZGT Healthy Mind project definition.
 */
public class ZGTHealthyMindProject extends BaseProject {

	public ZGTHealthyMindProject() {
		super("zgthealthymind", "ZGT Healthy Mind in Healthy Body");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new QuestionnaireDataTable());
		result.add(new AppNotificationTable());
		result.add(new LinkedSensorTable());
		result.add(new UserInteractionEventTable());
		return result;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Returns null rather than an empty list, as getSensors also does.
		return null;
	}

	@Override
	public List<BaseSensor> getSensors() {
		return null;
	}

	@Override
	public String getUsernameDomain() {
		// Overrides the base class's username domain with a fixed value.
		return "userdomain.example";
	}

}
