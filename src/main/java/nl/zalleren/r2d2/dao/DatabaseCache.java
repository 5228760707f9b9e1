package nl.zalleren.r2d2.dao;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Process-wide cache of database metadata per database name: the registered
 * table definitions, the existing physical tables, the user table keys, the
 * table columns and the initialised action tables. The state of a database
 * is cleared when the database is initialised or dropped through a {@link
 * DatabaseConnection}.
 */
public class DatabaseCache {
	private static final DatabaseCache INSTANCE = new DatabaseCache();

	private final Map<String,DatabaseState> states = new HashMap<>();
	private long lastActionTime = 0;

	private DatabaseCache() {
	}

	public static DatabaseCache getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the action table that records the changes of the specified
	 * user in the specified logical table. If the action table does not
	 * exist, it is created. If it has an older version, it is upgraded.
	 *
	 * @param db the database
	 * @param user the user
	 * @param table the logical table name
	 * @return the action table
	 * @throws DatabaseException if a database error occurs
	 */
	public DatabaseActionTable initActionTable(Database db, String user,
			String table) throws DatabaseException {
		return db.initActionTable(user, table);
	}

	/**
	 * Clears the cached state of the specified database.
	 */
	public synchronized void clear(String database) {
		states.remove(database);
	}

	/**
	 * Clears the cached state of all databases.
	 */
	public synchronized void clearAll() {
		states.clear();
	}

	synchronized DatabaseState getState(String database) {
		DatabaseState state = states.get(database);
		if (state == null) {
			state = new DatabaseState();
			states.put(database, state);
		}
		return state;
	}

	/**
	 * Returns a new time for a database action: the current time, or one
	 * millisecond after the previous action time, so that action times are
	 * unique and increasing.
	 */
	synchronized long nextActionTime() {
		long now = System.currentTimeMillis();
		lastActionTime = Math.max(now, lastActionTime + 1);
		return lastActionTime;
	}

	/**
	 * The cached state of one database. Changes are made while synchronized
	 * on this object.
	 */
	static class DatabaseState {
		final Map<String,DatabaseTableDef<?>> tableDefs =
				new LinkedHashMap<>();
		/** Lower-case names of the physical tables, null if not loaded. */
		Set<String> dbTables = null;
		/** User table keys by table + "\n" + user, null if not loaded. */
		Map<String,UserTableKey> userKeys = null;
		final Map<String,LinkedHashMap<String,String>> columns =
				new HashMap<>();
		final Map<String,DatabaseActionTable> actionTables = new HashMap<>();
	}
}
