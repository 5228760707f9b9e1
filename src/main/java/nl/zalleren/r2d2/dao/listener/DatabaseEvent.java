package nl.zalleren.r2d2.dao.listener;

import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.DatabaseCriteria;

/**
 * Data change in a table of a database. The table is the logical table name.
 * Values are in the database representation (see {@link
 * nl.zalleren.r2d2.dao.DatabaseObjectMapper DatabaseObjectMapper}).
 */
public abstract class DatabaseEvent {
	public enum Type {
		INSERT,
		UPDATE,
		DELETE
	}

	private String database;
	private String table;
	private Type type;

	protected DatabaseEvent(String database, String table, Type type) {
		this.database = database;
		this.table = table;
		this.type = type;
	}

	public String getDatabase() {
		return database;
	}

	public String getTable() {
		return table;
	}

	public Type getType() {
		return type;
	}

	/**
	 * Rows were inserted. The values are the complete rows including "id".
	 */
	public static class Insert extends DatabaseEvent {
		private List<Map<String,Object>> values;

		public Insert(String database, String table,
				List<Map<String,Object>> values) {
			super(database, table, Type.INSERT);
			this.values = values;
		}

		public List<Map<String,Object>> getValues() {
			return values;
		}
	}

	/**
	 * Rows matching the criteria (null = all rows) were updated with the
	 * specified column values.
	 */
	public static class Update extends DatabaseEvent {
		private DatabaseCriteria criteria;
		private Map<String,Object> values;

		public Update(String database, String table, DatabaseCriteria criteria,
				Map<String,Object> values) {
			super(database, table, Type.UPDATE);
			this.criteria = criteria;
			this.values = values;
		}

		public DatabaseCriteria getCriteria() {
			return criteria;
		}

		public Map<String,Object> getValues() {
			return values;
		}
	}

	/**
	 * Rows matching the criteria (null = all rows) were deleted.
	 */
	public static class Delete extends DatabaseEvent {
		private DatabaseCriteria criteria;

		public Delete(String database, String table,
				DatabaseCriteria criteria) {
			super(database, table, Type.DELETE);
			this.criteria = criteria;
		}

		public DatabaseCriteria getCriteria() {
			return criteria;
		}
	}
}
