/*
 * Gives the base project the identifiers "rrdtest" and "RRD Test". It declares no sensors. It has
 * two object tables and two sample tables, and in each pair one table is marked split by user.
 */
package nl.zalleren.r2d2.client.project.rrdtest;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public class RRDTestProject extends BaseProject {
	public RRDTestProject() {
		super("rrdtest", "RRD Test");
	}
	
	@Override
	public List<BaseSensor> getSensors() {
		// Declares no sensors by returning null rather than an empty list, so any caller that
		// iterates the result must handle null.
		return null;
	}

	@Override
	public List<DatabaseTableDef<?>> getObjectDatabaseTables() {
		// Each call builds a new list, so a caller can change it without affecting later calls.
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new TestDbObjectTable());
		tables.add(new SplitTestDbObjectTable());
		return tables;
	}

	@Override
	public List<DatabaseTableDef<?>> getSampleDatabaseTables() {
		List<DatabaseTableDef<?>> tables = new ArrayList<>();
		tables.add(new TestSampleTable());
		tables.add(new SplitTestSampleTable());
		return tables;
	}
}
