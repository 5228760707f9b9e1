/*
 * Configures the project with key "welzijnwerk" by overriding the BaseProject hooks: it supplies
 * one sensor, one object table and a fixed list of sample tables. Each getter builds a fresh list
 * on every call, so a caller can change the result without affecting later calls.
 */
package nl.zalleren.r2d2.client.project.welzijnwerk;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.widget.ActivityLogEditTable;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
import nl.zalleren.r2d2.client.model.widget.TreeSelectionModelTable;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2Sensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class WelzijnWerkProject extends BaseProject {
	/**
	 * Passed as the table name to TreeSelectionModelTable in getObjectDatabaseTables.
	 */
	public static final String ACTIVITY_TREE_SELECTION_TABLE =
			"activity_tree_selection";

	public WelzijnWerkProject() {
		super("welzijnwerk", "Welzijn op het Werk");
	}

	@Override
	public List<BaseSensor> getSensors() {
		List<BaseSensor> sensors = new ArrayList<>();
		// A new Mox2Sensor instance is created on every call rather than shared between calls.
		sensors.add(new Mox2Sensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		List<DatabaseTableDef<?>> list = new ArrayList<>();
		list.add(new TreeSelectionModelTable(ACTIVITY_TREE_SELECTION_TABLE));
		return list;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> list = new ArrayList<>();
		// The sensor sample tables from the base class come first, followed by this project's own
		// tables.
		list.addAll(getSensorSampleDatabaseTables());
		list.add(new ActivityLogTable());
		list.add(new ActivityLogEditTable());
		list.add(new LinkedSensorTable());
		list.add(new UserInteractionEventTable());
		list.add(new AppNotificationTable());
		list.add(new QuestionnaireDataTable());
		return list;
	}

	@Override
	public String getUsernameDomain() {
		return "users.example";
	}

}
