/*
 * Declares the Bionic project with code bionic: three linked sensors and a list of sample tables
 * built from the sensors' own tables plus service and app tables; it has no object database.
 */
package nl.zalleren.r2d2.client.project.bionic;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.idss.service.AutomaticGoalSettingServiceInfo;
import nl.zalleren.r2d2.client.model.idss.service.LifestyleReasonerServiceInfo;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.client.sensor.bionic.BionicSensor;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoSensor;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Bionic project: Fitbit and Suunto activity data linked to the Bionic platform, WOOL dialogues,
 * the exercise program, both IDSS services and the shared app tables.
 */
public class BionicProject extends BaseProject {
	public BionicProject() {
		super("bionic", "Bionic");
	}

	@Override
	public List<BaseSensor> getSensors() {
		// A new list with new sensor instances is built on each call; the order Bionic, Fitbit,
		// Suunto sets the order of their sample tables.
		List<BaseSensor> sensors = new ArrayList<>();
		sensors.add(new BionicSensor());
		sensors.add(new FitbitSensor());
		sensors.add(new BionicSuuntoSensor());
		return sensors;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		// Sensor tables come first, with any later table whose name repeats an earlier one
		// dropped; the tables appended after this are added without such a name check.
		tables.addAll(getSensorSampleDatabaseTables());
		tables.addAll(new WoolServiceInfo().getTables());
		// Both IDSS services are asked for sample tables with the same argument, weekday_steps.
		tables.addAll(new LifestyleReasonerServiceInfo()
				.getSampleTables("weekday_steps"));
		tables.addAll(new AutomaticGoalSettingServiceInfo()
				.getSampleTables("weekday_steps"));
		tables.add(new BionicExerciseTable());
		tables.add(new QuestionnaireDataTable());
		tables.add(new UserInteractionEventTable());
		tables.add(new LinkedSensorTable());
		tables.add(new AppNotificationTable());
		return tables;
	}

	/**
	 * The base getObjectDatabaseTableNames turns this null into an empty list.
	 */
	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// No object tables: callers receive null, not an empty list.
		return null;
	}
}
