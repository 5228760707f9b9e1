/*
 * Registers the CareBOX project with its five per-project sample tables and gives its users their
 * own username domain. The object-table and sensor getters return null.
 */
package nl.zalleren.r2d2.client.project.carebox;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * R2D2 project for the CareBOX application.
 */
public class CareboxProject extends BaseProject {
	public CareboxProject() {
		super("carebox", "CareBOX");
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new CalendarItemTable());
		tables.add(new ChatMessageTable());
		tables.add(new LocationEventTable());
		tables.add(new SensorEventTable());
		tables.add(new SummaryEventTable());
		return tables;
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
		// Replaces the base class's username domain with a fixed value for this project.
		return "carebox.example";
	}
}
