/*
 * Declares the Diary Taakgroep project: it has no sensors of its own, lists the sample tables its
 * data is stored in, has no object tables, and overrides the username domain.
 */
package nl.zalleren.r2d2.client.project.diarytaakgroep;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class DiaryTaakgroepProject extends BaseProject {
	public DiaryTaakgroepProject() {
		super("diarytaakgroep", "Diary Taakgroep");
	}

	@Override
	public List<BaseSensor> getSensors() {
		return new ArrayList<>();
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		// Inherited sensor sample tables come first, then the four fixed tables for linked
		// sensors, interaction events, notifications and questionnaire data.
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.addAll(getSensorSampleDatabaseTables());
		tables.add(new LinkedSensorTable());
		tables.add(new UserInteractionEventTable());
		tables.add(new AppNotificationTable());
		tables.add(new QuestionnaireDataTable());
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Callers get null here, not an empty list.
		return null;
	}

	@Override
	public String getUsernameDomain() {
		return "diary-project.example";
	}
}
