/*
 * Configures the UMCG Abdominal project, which declares no sensors and stores only questionnaire,
 * notification, linked sensor and user interaction samples. Both getSensors and
 * getObjectDatabaseTables return null, so callers of either must handle null.
 */
package nl.zalleren.r2d2.client.project.umcgabdominal;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class UMCGAbdominalProject extends BaseProject {
	public UMCGAbdominalProject() {
		super("umcgabdominal", "UMCG Abdominal");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		// getSensorSampleDatabaseTables is not called here, so no sensor sample tables are added
		// even though LinkedSensorTable is listed.
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.add(new QuestionnaireDataTable());
		result.add(new AppNotificationTable());
		result.add(new LinkedSensorTable());
		result.add(new UserInteractionEventTable());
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

	@Override
	public String getUsernameDomain() {
		return "users-three.example";
	}
}
