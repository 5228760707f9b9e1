package nl.zalleren.r2d2.client.project;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

/**
 * Base class of an R2D2 project known to the app. A project defines the
 * tables of its object database and its sample database, and the sensors
 * that users can link.
 */
public abstract class BaseProject {
	private String code;
	private String name;

	/**
	 * Constructs a new project.
	 *
	 * @param code the project code (as on the R2D2 server)
	 * @param name the project name
	 */
	public BaseProject(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the sensors of this project. This can be null if the project
	 * has no sensors.
	 *
	 * @return the sensors or null
	 */
	public abstract List<BaseSensor> getSensors();

	/**
	 * Returns the sensors for the specified user. The default implementation
	 * returns getSensors(). This can be null if the user has no sensors.
	 *
	 * @param userId the user ID
	 * @return the sensors or null
	 */
	public List<BaseSensor> getUserSensors(String userId) {
		return getSensors();
	}

	/**
	 * Returns the tables of the sample database. This can be null if the
	 * project has no sample database.
	 *
	 * @return the tables of the sample database or null
	 */
	public abstract List<DatabaseTableDef<?>> getSampleDatabaseTables();

	/**
	 * Returns the tables of the object database. This can be null if the
	 * project has no object database.
	 *
	 * @return the tables of the object database or null
	 */
	public abstract List<DatabaseTableDef<?>> getObjectDatabaseTables();

	/**
	 * Returns the sample tables of all sensors of this project, in the order
	 * of the sensors. A table that occurs with the same name in more than one
	 * sensor is included once.
	 *
	 * @return the sample tables of the sensors
	 */
	public List<DatabaseTableDef<?>> getSensorSampleDatabaseTables() {
		List<DatabaseTableDef<?>> result = new ArrayList<>();
		List<String> names = new ArrayList<>();
		List<BaseSensor> sensors = getSensors();
		if (sensors == null)
			return result;
		for (BaseSensor sensor : sensors) {
			List<DatabaseTableDef<?>> tables = sensor.getSampleTables();
			if (tables == null)
				continue;
			for (DatabaseTableDef<?> table : tables) {
				if (names.contains(table.getName()))
					continue;
				names.add(table.getName());
				result.add(table);
			}
		}
		return result;
	}

	/**
	 * Returns the names of the tables of the sample database. If the project
	 * has no sample database, this method returns an empty list.
	 *
	 * @return the table names
	 */
	public List<String> getSampleDatabaseTableNames() {
		return getTableNames(getSampleDatabaseTables());
	}

	/**
	 * Returns the names of the tables of the object database. If the project
	 * has no object database, this method returns an empty list.
	 *
	 * @return the table names
	 */
	public List<String> getObjectDatabaseTableNames() {
		return getTableNames(getObjectDatabaseTables());
	}

	private List<String> getTableNames(List<DatabaseTableDef<?>> tables) {
		List<String> result = new ArrayList<>();
		if (tables == null)
			return result;
		for (DatabaseTableDef<?> table : tables) {
			result.add(table.getName());
		}
		return result;
	}

	/**
	 * Finds the table with the specified name in the sample database. If no
	 * such table exists, this method returns null.
	 *
	 * @param name the table name
	 * @return the table or null
	 */
	public DatabaseTableDef<?> findSampleTable(String name) {
		List<DatabaseTableDef<?>> tables = getSampleDatabaseTables();
		if (tables == null)
			return null;
		for (DatabaseTableDef<?> table : tables) {
			if (table.getName().equals(name))
				return table;
		}
		return null;
	}

	/**
	 * Returns the modules of this project whose data a user can share with
	 * other users, as a map from module name to the tables that belong to
	 * the module. The default implementation returns an empty map.
	 *
	 * @return the module tables
	 */
	public Map<String,List<DatabaseTableDef<?>>> getModuleTables() {
		return new LinkedHashMap<>();
	}

	/**
	 * Returns the email domain of users who log in with a user name in this
	 * project, or null if the project has no such domain. The default
	 * implementation returns null.
	 *
	 * @return the user name domain or null
	 */
	public String getUsernameDomain() {
		return null;
	}

}
