/*
 * Assembles the PACO project's sample tables: first those supplied by WoolServiceInfo and
 * FoodDiaryInfo, then the four PACO-specific tables. Object tables and sensors come back as null.
 */
package nl.zalleren.r2d2.client.project.paco;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryInfo;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class PacoProject extends BaseProject {
	public PacoProject() {
		super("paco", "PACO");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		// A fresh list and fresh table definitions are built on each call, so a caller can change
		// the result without affecting later calls.
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		result.addAll((new WoolServiceInfo()).getTables());
		result.addAll((new FoodDiaryInfo()).getTables());
		result.add(new PacoGoalTable());
		result.add(new PacoMealTable());
		result.add(new PacoInteractionEventTable());
		result.add(new PacoReminderTable());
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
