package nl.zalleren.r2d2.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.zalleren.r2d2.dao.listener.DatabaseActionListener;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

/**
 * A database with tables defined by {@link DatabaseTableDef
 * DatabaseTableDefs}. The data methods take logical table names. For a table
 * that is split by user, they find the physical tables from the "user" value
 * of the objects or the criteria (Equal("user", ...) at the top level or in
 * an And). A table name that is not registered with {@link
 * #initTable(DatabaseTableDef) initTable()} is used as a physical table name.
 * The schema methods (addColumn, createIndex, ...) take physical table names.
 *
 * <p>Every insert, update and delete fires a {@link DatabaseEvent} to the
 * {@link DatabaseListener DatabaseListeners} that are registered for this
 * database name in the {@link DatabaseListenerRepository}. If sync is
 * enabled, every change of a row in a registered table is also recorded as a
 * {@link DatabaseAction} in the action table of the user of the row, and the
 * {@link DatabaseActionListener DatabaseActionListeners} are notified. No
 * actions are recorded during table upgrades, and actions received from the
 * server ({@link #writeRemoteActions(List)}) are only recorded if
 * "saveSyncedRemoteActions" is true.</p>
 *
 * <p>Table versions are stored in the internal table "_table_versions". Names
 * of internal tables start with "_".</p>
 */
public abstract class Database {
	public static final String VERSION_TABLE = "_table_versions";

	private static final ThreadLocal<int[]> UPGRADE_DEPTH =
			ThreadLocal.withInitial(() -> new int[1]);
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Origin of a change: LOCAL changes are recorded as actions, REMOTE
	 * changes only if saveSyncedRemoteActions is true, NONE never.
	 */
	private enum Source {
		LOCAL,
		REMOTE,
		NONE
	}

	private String name;
	private boolean syncEnabled = false;
	private boolean saveSyncedRemoteActions = true;
	private DatabaseObjectMapper mapper = new DatabaseObjectMapper();

	public Database(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSaveSyncedRemoteActions() {
		return saveSyncedRemoteActions;
	}

	public void setSaveSyncedRemoteActions(boolean saveSyncedRemoteActions) {
		this.saveSyncedRemoteActions = saveSyncedRemoteActions;
	}

	// ---------------------------------------------------------------------
	// Physical operations, implemented by the database type

	/**
	 * Returns the names of the physical tables in lower case.
	 */
	protected abstract List<String> selectDbTables() throws DatabaseException;

	/**
	 * Creates a physical table with primary key "id" (text) and the
	 * specified columns, and an index for every column with index = true.
	 */
	protected abstract void createDbTable(String table,
			List<DatabaseColumnDef> columns) throws DatabaseException;

	/**
	 * Drops a physical table if it exists.
	 */
	protected abstract void dropDbTable(String table) throws DatabaseException;

	/**
	 * Returns the column names of a physical table.
	 */
	protected abstract List<String> selectDbColumns(String table)
			throws DatabaseException;

	/**
	 * Selects rows from a physical table. The values are in the database
	 * representation.
	 */
	protected abstract List<Map<String,Object>> selectDbMaps(String table,
			DatabaseCriteria criteria, int limit, DatabaseSort[] sort)
			throws DatabaseException;

	protected abstract int countDb(String table, DatabaseCriteria criteria)
			throws DatabaseException;

	/**
	 * Inserts rows with values in the database representation into a
	 * physical table.
	 */
	protected abstract void insertDb(String table,
			List<? extends Map<String,?>> rows) throws DatabaseException;

	protected abstract void updateDb(String table, DatabaseCriteria criteria,
			Map<String,?> values) throws DatabaseException;

	protected abstract void deleteDb(String table, DatabaseCriteria criteria)
			throws DatabaseException;

	public abstract void addColumn(String table, DatabaseColumnDef column)
			throws DatabaseException;

	public abstract void dropColumn(String table, String column)
			throws DatabaseException;

	public abstract void renameColumn(String table, String oldName,
			String newName) throws DatabaseException;

	public abstract void createIndex(String table, DatabaseIndex index)
			throws DatabaseException;

	public abstract void dropIndex(String table, String index)
			throws DatabaseException;

	/**
	 * Returns the cache of table columns (physical table name in lower case
	 * → column name → SQL type) for use by the implementation.
	 */
	protected Map<String,LinkedHashMap<String,String>> getColumnCache() {
		return state().columns;
	}

	// ---------------------------------------------------------------------
	// Tables

	/**
	 * Returns the logical names of the tables in this database, without
	 * internal tables.
	 */
	public List<String> selectTables() throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		List<String> dbTables;
		synchronized (st) {
			// read under the lock, so no table created meanwhile drops out of the cache
			dbTables = selectDbTables();
			st.dbTables = toLowerSet(dbTables);
		}
		Set<String> result = new LinkedHashSet<>();
		for (String table : dbTables) {
			if (table.startsWith("_") || table.startsWith("sqlite_") ||
					table.equals("android_metadata"))
				continue;
			int sep = table.indexOf("__");
			result.add(sep > 0 ? table.substring(0, sep) : table);
		}
		return new ArrayList<>(result);
	}

	/**
	 * Registers the table definition and creates the table, or upgrades it
	 * if it has an older version. If the table has physical per-user tables
	 * or action tables, they are upgraded as well.
	 */
	public void initTable(DatabaseTableDef<?> table) throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			st.tableDefs.put(table.getName(), table);
			UPGRADE_DEPTH.get()[0]++;
			try {
				if (!tableExists(UserTableKeyTable.NAME)) {
					UserTableKeyTable keyTable = new UserTableKeyTable();
					createTable(keyTable.getName(), keyTable.getColumns(),
							keyTable.getVersion());
				}
				String name = table.getName();
				if (!tableExists(name)) {
					createTable(name, table.getColumns(), table.getVersion());
				} else {
					upgradePhysicalTable(table, name);
				}
				for (UserTableKey key : getUserTableKeys(name)) {
					String userTable = getUserTableName(key);
					if (tableExists(userTable))
						upgradePhysicalTable(table, userTable);
				}
				for (UserTableKey key : getUserTableKeys(name)) {
					String actionTable =
							DatabaseActionTable.getActionTableName(key);
					if (tableExists(actionTable)) {
						upgradeActionTable(table, new DatabaseActionTable(key,
								table.getVersion()));
					}
				}
			} finally {
				UPGRADE_DEPTH.get()[0]--;
			}
		}
	}

	/**
	 * Initialises the specified tables. If "dropOldTables" is true, it drops
	 * the tables that are not in the list.
	 */
	void initTables(List<? extends DatabaseTableDef<?>> tables,
			boolean dropOldTables) throws DatabaseException {
		Set<String> names = new HashSet<>();
		for (DatabaseTableDef<?> table : tables) {
			initTable(table);
			names.add(table.getName().toLowerCase());
		}
		if (!dropOldTables)
			return;
		for (String table : selectTables()) {
			if (!names.contains(table))
				dropTable(table);
		}
	}

	/**
	 * Drops a table. This includes the per-user tables, action tables and
	 * user table keys of the table if it has any.
	 */
	public void dropTable(String table) throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			for (UserTableKey key : getUserTableKeys(table)) {
				dropCachedDbTable(getUserTableName(key));
				dropCachedDbTable(DatabaseActionTable.getActionTableName(key));
				if (tableExists(UserTableKeyTable.NAME)) {
					deleteDb(UserTableKeyTable.NAME, new DatabaseCriteria.Equal(
							"id", key.getId()));
				}
				st.userKeys.remove(userKeyMapKey(key.getTable(),
						key.getUser()));
			}
			dropCachedDbTable(table);
			st.tableDefs.remove(table);
		}
	}

	/**
	 * Drops a physical table and removes it from the cache. Other tables
	 * (per-user tables, action tables) are not affected.
	 */
	public void dropCachedDbTable(String physicalTable)
			throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			String lower = physicalTable.toLowerCase();
			dropDbTable(physicalTable);
			getDbTables().remove(lower);
			st.columns.remove(lower);
			st.actionTables.values().removeIf(
					t -> t.getName().equalsIgnoreCase(physicalTable));
			if (tableExists(VERSION_TABLE)) {
				deleteDb(VERSION_TABLE, new DatabaseCriteria.Equal("id",
						lower));
			}
		}
	}

	/**
	 * Returns the registered definition of a logical table, or null.
	 */
	public DatabaseTableDef<?> getTableDef(String table) {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			return st.tableDefs.get(table);
		}
	}

	/**
	 * Returns the registered table definitions.
	 */
	public List<DatabaseTableDef<?>> getTableDefs() {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			return new ArrayList<>(st.tableDefs.values());
		}
	}

	private void upgradePhysicalTable(DatabaseTableDef<?> table,
			String physicalTable) throws DatabaseException {
		int version = getStoredVersion(physicalTable);
		while (version < table.getVersion()) {
			int next = table.upgradeTable(version, this, physicalTable);
			if (next <= version) {
				throw new DatabaseException("Upgrade of table " +
						physicalTable + " from version " + version +
						" returned version " + next);
			}
			version = next;
			// the step may have dropped the table (dropCachedDbTable)
			if (!tableExists(physicalTable))
				return;
			setStoredVersion(physicalTable, version);
		}
	}

	private void upgradeActionTable(DatabaseTableDef<?> table,
			DatabaseActionTable actionTable) throws DatabaseException {
		int version = getStoredVersion(actionTable.getName());
		while (version < table.getVersion()) {
			int next = table.upgradeActionTable(version, this, actionTable);
			if (next <= version) {
				throw new DatabaseException("Upgrade of action table " +
						actionTable.getName() + " from version " + version +
						" returned version " + next);
			}
			version = next;
			setStoredVersion(actionTable.getName(), version);
		}
	}

	/**
	 * Returns the action table of a user and logical table. It is created
	 * or upgraded if needed. See {@link DatabaseCache#initActionTable(
	 * Database, String, String)}.
	 */
	DatabaseActionTable initActionTable(String user, String table)
			throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			String mapKey = userKeyMapKey(table, user);
			DatabaseActionTable result = st.actionTables.get(mapKey);
			if (result != null)
				return result;
			DatabaseTableDef<?> def = st.tableDefs.get(table);
			int version = def == null ? 1 : def.getVersion();
			UserTableKey key = getUserTableKey(table, user);
			result = new DatabaseActionTable(key, version);
			if (!tableExists(result.getName())) {
				createTable(result.getName(), result.getColumns(), version);
			} else if (def != null) {
				UPGRADE_DEPTH.get()[0]++;
				try {
					upgradeActionTable(def, result);
				} finally {
					UPGRADE_DEPTH.get()[0]--;
				}
			}
			st.actionTables.put(mapKey, result);
			return result;
		}
	}

	/**
	 * Returns the existing action tables of a logical table.
	 */
	public List<DatabaseActionTable> getActionTables(String table)
			throws DatabaseException {
		List<DatabaseActionTable> result = new ArrayList<>();
		for (UserTableKey key : getUserTableKeys(table)) {
			if (tableExists(DatabaseActionTable.getActionTableName(key)))
				result.add(initActionTable(key.getUser(), table));
		}
		return result;
	}

	private void createTable(String table, List<DatabaseColumnDef> columns,
			int version) throws DatabaseException {
		createDbTable(table, columns);
		getDbTables().add(table.toLowerCase());
		setStoredVersion(table, version);
	}

	boolean tableExists(String table) throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			return getDbTables().contains(table.toLowerCase());
		}
	}

	private Set<String> getDbTables() throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			if (st.dbTables == null)
				st.dbTables = toLowerSet(selectDbTables());
			return st.dbTables;
		}
	}

	private int getStoredVersion(String table) throws DatabaseException {
		if (!tableExists(VERSION_TABLE))
			return 0;
		List<Map<String,Object>> rows = selectDbMaps(VERSION_TABLE,
				new DatabaseCriteria.Equal("id", table.toLowerCase()), 1, null);
		if (rows.isEmpty() || rows.get(0).get("version") == null)
			return 0;
		return ((Number)rows.get(0).get("version")).intValue();
	}

	private void setStoredVersion(String table, int version)
			throws DatabaseException {
		if (!tableExists(VERSION_TABLE)) {
			createDbTable(VERSION_TABLE, Collections.singletonList(
					new DatabaseColumnDef("version", DatabaseType.INT)));
			getDbTables().add(VERSION_TABLE);
		}
		String id = table.toLowerCase();
		deleteDb(VERSION_TABLE, new DatabaseCriteria.Equal("id", id));
		Map<String,Object> row = new LinkedHashMap<>();
		row.put("id", id);
		row.put("version", version);
		insertDb(VERSION_TABLE, Collections.singletonList(row));
	}

	// ---------------------------------------------------------------------
	// User table keys and physical tables

	private static String userKeyMapKey(String table, String user) {
		return table + "\n" + (user == null ? "\0" : user);
	}

	static String getUserTableName(UserTableKey key) {
		return key.getTable() + "__" + key.getKey();
	}

	private Map<String,UserTableKey> getUserKeys() throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			if (st.userKeys != null)
				return st.userKeys;
			Map<String,UserTableKey> keys = new LinkedHashMap<>();
			if (tableExists(UserTableKeyTable.NAME)) {
				for (Map<String,Object> row : selectDbMaps(
						UserTableKeyTable.NAME, null, 0, null)) {
					UserTableKey key = mapper.mapToObject(row,
							UserTableKey.class, false);
					keys.put(userKeyMapKey(key.getTable(), key.getUser()), key);
				}
			}
			st.userKeys = keys;
			return keys;
		}
	}

	/**
	 * Returns the user table keys of a logical table.
	 */
	public List<UserTableKey> getUserTableKeys(String table)
			throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			List<UserTableKey> result = new ArrayList<>();
			for (UserTableKey key : getUserKeys().values()) {
				if (key.getTable().equals(table))
					result.add(key);
			}
			return result;
		}
	}

	/**
	 * Returns the user table key of a logical table and user. If it does not
	 * exist, it is created.
	 */
	public UserTableKey getUserTableKey(String table, String user)
			throws DatabaseException {
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			Map<String,UserTableKey> keys = getUserKeys();
			UserTableKey key = keys.get(userKeyMapKey(table, user));
			if (key != null)
				return key;
			int max = 0;
			for (UserTableKey other : keys.values()) {
				if (other.getTable().equals(table) &&
						other.getKey().matches("\\d+")) {
					max = Math.max(max, Integer.parseInt(other.getKey()));
				}
			}
			key = new UserTableKey(table, user, Integer.toString(max + 1));
			key.setId(newId());
			if (!tableExists(UserTableKeyTable.NAME)) {
				UserTableKeyTable keyTable = new UserTableKeyTable();
				createTable(keyTable.getName(), keyTable.getColumns(),
						keyTable.getVersion());
			}
			insertDb(UserTableKeyTable.NAME, Collections.singletonList(
					mapper.objectToMap(key, false)));
			keys.put(userKeyMapKey(table, user), key);
			return key;
		}
	}

	/**
	 * Returns the physical table where rows of the specified user are stored
	 * (for a split table NAME + "__" + key, otherwise the table name). The
	 * per-user table is created if needed.
	 */
	String getUserPhysicalTable(String table, String user)
			throws DatabaseException {
		DatabaseTableDef<?> def = getTableDef(table);
		if (def == null || !def.isSplitByUser() || user == null)
			return table;
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			String physical = getUserTableName(getUserTableKey(table, user));
			if (!tableExists(physical))
				createTable(physical, def.getColumns(), def.getVersion());
			return physical;
		}
	}

	/**
	 * Returns the physical tables that may contain rows matching the
	 * criteria.
	 */
	private List<String> getPhysicalTables(String table,
			DatabaseCriteria criteria) throws DatabaseException {
		DatabaseTableDef<?> def = getTableDef(table);
		if (def == null || !def.isSplitByUser())
			return Collections.singletonList(table);
		boolean[] found = new boolean[1];
		Object user = DatabaseCriteriaMatcher.findRequiredEqual(criteria,
				"user", found);
		List<String> result = new ArrayList<>();
		if (found[0] && user != null) {
			UserTableKey key;
			synchronized (state()) {
				key = getUserKeys().get(userKeyMapKey(table,
						DatabaseObjectMapper.toDbValue(user).toString()));
			}
			if (key != null && tableExists(getUserTableName(key)))
				result.add(getUserTableName(key));
			return result;
		}
		result.add(table);
		if (found[0])
			return result;
		for (UserTableKey key : getUserTableKeys(table)) {
			if (tableExists(getUserTableName(key)))
				result.add(getUserTableName(key));
		}
		return result;
	}

	private DatabaseCriteria userCriteria(String table, Object user,
			DatabaseCriteria criteria) {
		DatabaseTableDef<?> def = getTableDef(table);
		if (def == null || !def.isSplitByUser())
			return criteria;
		return new DatabaseCriteria.And(new DatabaseCriteria.Equal("user",
				user), criteria);
	}

	// ---------------------------------------------------------------------
	// Data

	/**
	 * Inserts an object. If it has no ID, a new ID is assigned to the
	 * object.
	 */
	public void insert(String table, DatabaseObject object)
			throws DatabaseException {
		insert(table, Collections.singletonList(object));
	}

	/**
	 * Inserts objects. Objects without ID get a new ID.
	 */
	public void insert(String table, List<? extends DatabaseObject> objects)
			throws DatabaseException {
		List<Map<String,Object>> rows = new ArrayList<>();
		for (DatabaseObject object : objects) {
			if (object.getId() == null)
				object.setId(newId());
			rows.add(mapper.objectToMap(object, false));
		}
		doInsert(table, rows, Source.LOCAL);
	}

	/**
	 * Inserts rows. A row without "id" gets a new ID.
	 */
	public void insertMaps(String table, List<? extends Map<String,?>> rows)
			throws DatabaseException {
		List<Map<String,Object>> dbRows = new ArrayList<>();
		for (Map<String,?> row : rows) {
			dbRows.add(toDbRow(row));
		}
		doInsert(table, dbRows, Source.LOCAL);
	}

	private Map<String,Object> toDbRow(Map<String,?> row) {
		Map<String,Object> result = new LinkedHashMap<>();
		for (String key : row.keySet()) {
			result.put(key, DatabaseObjectMapper.toDbValue(row.get(key)));
		}
		if (result.get("id") == null)
			result.put("id", newId());
		return result;
	}

	private void doInsert(String table, List<Map<String,Object>> rows,
			Source source) throws DatabaseException {
		if (rows.isEmpty())
			return;
		Map<String,List<Map<String,Object>>> tableRows = new LinkedHashMap<>();
		for (Map<String,Object> row : rows) {
			String physical = getUserPhysicalTable(table, getUser(row));
			List<Map<String,Object>> list = tableRows.get(physical);
			if (list == null) {
				list = new ArrayList<>();
				tableRows.put(physical, list);
			}
			list.add(row);
		}
		for (String physical : tableRows.keySet()) {
			insertDb(physical, tableRows.get(physical));
		}
		if (isRecordingActions(table, source)) {
			List<DatabaseAction> actions = new ArrayList<>();
			for (Map<String,Object> row : rows) {
				Map<String,Object> data = new LinkedHashMap<>(row);
				data.remove("id");
				actions.add(new DatabaseAction(table, getUser(row),
						(String)row.get("id"), DatabaseAction.Action.INSERT,
						toJson(data)));
			}
			recordActions(table, actions, source);
		}
		fireEvent(new DatabaseEvent.Insert(name, table, rows));
	}

	/**
	 * Selects objects. A limit of 0 means no limit. The sort may be null.
	 */
	public <T extends DatabaseObject> List<T> select(DatabaseTableDef<T> table,
			DatabaseCriteria criteria, int limit, DatabaseSort... sort)
			throws DatabaseException {
		registerIfSplit(table);
		List<T> result = new ArrayList<>();
		for (Map<String,Object> map : selectMaps(table.getName(), criteria,
				limit, sort)) {
			result.add(mapper.mapToObject(map, table.getDataClass(), false));
		}
		return result;
	}

	/**
	 * Selects the first object, or returns null if there is no matching
	 * object.
	 */
	public <T extends DatabaseObject> T selectOne(DatabaseTableDef<T> table,
			DatabaseCriteria criteria, DatabaseSort... sort)
			throws DatabaseException {
		List<T> list = select(table, criteria, 1, sort);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Selects rows. The values are in the database representation (see
	 * {@link DatabaseObjectMapper}). A limit of 0 means no limit.
	 */
	public List<Map<String,Object>> selectMaps(String table,
			DatabaseCriteria criteria, int limit, DatabaseSort... sort)
			throws DatabaseException {
		List<String> tables = getPhysicalTables(table, criteria);
		if (tables.size() == 1)
			return selectDbMaps(tables.get(0), criteria, limit, sort);
		List<Map<String,Object>> result = new ArrayList<>();
		for (String physical : tables) {
			result.addAll(selectDbMaps(physical, criteria, limit, sort));
		}
		if (sort != null && sort.length > 0)
			result.sort(new DatabaseObjectMapComparator(sort));
		if (limit > 0 && result.size() > limit)
			result = new ArrayList<>(result.subList(0, limit));
		return result;
	}

	public int count(String table, DatabaseCriteria criteria)
			throws DatabaseException {
		int count = 0;
		for (String physical : getPhysicalTables(table, criteria)) {
			count += countDb(physical, criteria);
		}
		return count;
	}

	/**
	 * Updates the row with the ID of the object.
	 */
	public void update(String table, DatabaseObject object)
			throws DatabaseException {
		Map<String,Object> values = mapper.objectToMap(object, false);
		DatabaseCriteria criteria = new DatabaseCriteria.Equal("id",
				object.getId());
		doUpdate(table, userCriteria(table, getUser(values), criteria),
				criteria, values, Source.LOCAL);
	}

	/**
	 * Updates the rows that match the criteria (null = all rows) with the
	 * specified column values.
	 */
	public void update(String table, DatabaseCriteria criteria,
			Map<String,?> values) throws DatabaseException {
		Map<String,Object> dbValues = new LinkedHashMap<>();
		for (String key : values.keySet()) {
			dbValues.put(key, DatabaseObjectMapper.toDbValue(values.get(key)));
		}
		doUpdate(table, criteria, criteria, dbValues, Source.LOCAL);
	}

	private void doUpdate(String table, DatabaseCriteria criteria,
			DatabaseCriteria eventCriteria, Map<String,Object> values,
			Source source) throws DatabaseException {
		Map<String,Object> setValues = new LinkedHashMap<>(values);
		setValues.remove("id");
		if (setValues.isEmpty())
			return;
		List<String> tables = getPhysicalTables(table, criteria);
		boolean record = isRecordingActions(table, source);
		List<Map<String,Object>> affected = new ArrayList<>();
		for (String physical : tables) {
			if (record)
				affected.addAll(selectDbMaps(physical, criteria, 0, null));
			updateDb(physical, criteria, setValues);
		}
		if (record) {
			String data = toJson(setValues);
			List<DatabaseAction> actions = new ArrayList<>();
			for (Map<String,Object> row : affected) {
				actions.add(new DatabaseAction(table, getUser(row),
						(String)row.get("id"), DatabaseAction.Action.UPDATE,
						data));
			}
			recordActions(table, actions, source);
		}
		fireEvent(new DatabaseEvent.Update(name, table, eventCriteria,
				values));
	}

	/**
	 * Deletes the rows that match the criteria (null = all rows).
	 */
	public void delete(String table, DatabaseCriteria criteria)
			throws DatabaseException {
		doDelete(table, criteria, criteria, Source.LOCAL);
	}

	/**
	 * Deletes the row with the ID of the object.
	 */
	public void delete(String table, DatabaseObject object)
			throws DatabaseException {
		Object user = getUser(mapper.objectToMap(object, false));
		DatabaseCriteria criteria = new DatabaseCriteria.Equal("id",
				object.getId());
		doDelete(table, userCriteria(table, user, criteria), criteria,
				Source.LOCAL);
	}

	private void doDelete(String table, DatabaseCriteria criteria,
			DatabaseCriteria eventCriteria, Source source)
			throws DatabaseException {
		List<String> tables = getPhysicalTables(table, criteria);
		boolean record = isRecordingActions(table, source);
		List<Map<String,Object>> affected = new ArrayList<>();
		for (String physical : tables) {
			if (record)
				affected.addAll(selectDbMaps(physical, criteria, 0, null));
			deleteDb(physical, criteria);
		}
		if (record) {
			List<DatabaseAction> actions = new ArrayList<>();
			for (Map<String,Object> row : affected) {
				actions.add(new DatabaseAction(table, getUser(row),
						(String)row.get("id"), DatabaseAction.Action.DELETE,
						null));
			}
			recordActions(table, actions, source);
		}
		fireEvent(new DatabaseEvent.Delete(name, table, eventCriteria));
	}

	/**
	 * Deletes all rows of the specified user from all registered tables
	 * that have a column "user".
	 */
	public void purgeUser(String user) throws DatabaseException {
		for (DatabaseTableDef<?> def : getTableDefs()) {
			if (def.getName().startsWith("_") ||
					!DatabaseObjectMapper.hasField(def.getDataClass(), "user"))
				continue;
			delete(def.getName(), new DatabaseCriteria.Equal("user", user));
		}
	}

	/**
	 * Deletes rows from a table without recording actions, for example
	 * records that have already been synchronised. It fires a delete event.
	 */
	public void deleteWithoutActions(String table, DatabaseCriteria criteria)
			throws DatabaseException {
		doDelete(table, criteria, criteria, Source.NONE);
	}

	/**
	 * Applies actions received from the server: insert (an existing record
	 * is updated), update and delete. They fire database events. They are
	 * only recorded as actions if "saveSyncedRemoteActions" is true, with
	 * source "remote", so they are not sent back to the server.
	 */
	public void writeRemoteActions(List<DatabaseAction> actions)
			throws DatabaseException {
		for (DatabaseAction action : actions) {
			String table = action.getTable();
			if (getTableDef(table) == null)
				continue;
			String id = action.getRecordId();
			Map<String,Object> data = action.getData() == null ?
					new LinkedHashMap<>() : parseJson(action.getData());
			if (action.getUser() != null && !data.containsKey("user") &&
					action.getAction() == DatabaseAction.Action.INSERT &&
					DatabaseObjectMapper.hasField(getDataClass(table), "user")) {
				data.put("user", action.getUser());
			}
			DatabaseCriteria idCriteria = new DatabaseCriteria.Equal("id", id);
			data.put("id", id);
			DatabaseCriteria criteria = userCriteria(table, action.getUser(),
					idCriteria);
			switch (action.getAction()) {
			case INSERT:
				if (count(table, criteria) == 0) {
					data.put("id", id);
					doInsert(table, Collections.singletonList(toDbRow(data)),
							Source.REMOTE);
				} else {
					doUpdate(table, criteria, idCriteria, toDbRow(data),
							Source.REMOTE);
				}
				break;
			case UPDATE:
				doUpdate(table, criteria, idCriteria, toDbRow(data),
							Source.REMOTE);
				break;
			case DELETE:
				doDelete(table, criteria, idCriteria, Source.REMOTE);
				break;
			}
		}
	}

	private Class<?> getDataClass(String table) {
		DatabaseTableDef<?> def = getTableDef(table);
		return def == null ? Object.class : def.getDataClass();
	}

	// ---------------------------------------------------------------------
	// Actions and events

	private boolean isRecordingActions(String table, Source source) {
		if (source == Source.NONE || !syncEnabled || UPGRADE_DEPTH.get()[0] > 0 ||
				table.startsWith("_") || getTableDef(table) == null)
			return false;
		return source == Source.LOCAL || saveSyncedRemoteActions;
	}

	private void recordActions(String table, List<DatabaseAction> actions,
			Source source) throws DatabaseException {
		Map<String,List<DatabaseAction>> userActions = new LinkedHashMap<>();
		for (DatabaseAction action : actions) {
			List<DatabaseAction> list = userActions.get(action.getUser());
			if (list == null) {
				list = new ArrayList<>();
				userActions.put(action.getUser(), list);
			}
			list.add(action);
		}
		DatabaseCache cache = DatabaseCache.getInstance();
		for (String user : userActions.keySet()) {
			List<DatabaseAction> list = userActions.get(user);
			DatabaseActionTable actionTable = initActionTable(user, table);
			List<Map<String,Object>> rows = new ArrayList<>();
			for (DatabaseAction action : list) {
				action.setId(newId());
				action.setTime(cache.nextActionTime());
				action.setSource(source == Source.REMOTE ?
						DatabaseAction.SOURCE_REMOTE :
						DatabaseAction.SOURCE_LOCAL);
				rows.add(mapper.objectToMap(action, false));
			}
			insertDb(actionTable.getName(), rows);
			for (DatabaseActionListener listener : DatabaseListenerRepository
					.getInstance().getDatabaseActionListeners(name)) {
				listener.onAddDatabaseActions(user, table,
						Collections.unmodifiableList(list));
			}
		}
	}

	private void fireEvent(DatabaseEvent event) {
		if (event.getTable().startsWith("_"))
			return;
		for (DatabaseListener listener : DatabaseListenerRepository
				.getInstance().getDatabaseListeners(name)) {
			listener.onDatabaseEvent(event);
		}
	}

	// ---------------------------------------------------------------------
	// Utilities

	private DatabaseCache.DatabaseState state() {
		return DatabaseCache.getInstance().getState(name);
	}

	private void registerIfSplit(DatabaseTableDef<?> table) {
		if (!table.isSplitByUser())
			return;
		DatabaseCache.DatabaseState st = state();
		synchronized (st) {
			if (!st.tableDefs.containsKey(table.getName()))
				st.tableDefs.put(table.getName(), table);
		}
	}

	private static String getUser(Map<String,?> row) {
		Object user = row.get("user");
		return user == null ? null : user.toString();
	}

	private static Set<String> toLowerSet(List<String> names) {
		Set<String> result = new HashSet<>();
		for (String name : names) {
			result.add(name.toLowerCase());
		}
		return result;
	}

	/**
	 * Returns a new record ID: 32 lower-case hexadecimal characters.
	 */
	public static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static String toJson(Map<String,Object> map) {
		try {
			return JSON.writeValueAsString(map);
		} catch (JsonProcessingException ex) {
			throw new IllegalArgumentException("Can't write JSON: " +
					ex.getMessage(), ex);
		}
	}

	private static Map<String,Object> parseJson(String json)
			throws DatabaseException {
		try {
			Map<String,Object> result = JSON.readValue(json,
					new TypeReference<LinkedHashMap<String,Object>>() {});
			return result == null ? new LinkedHashMap<>() : result;
		} catch (JsonProcessingException ex) {
			throw new DatabaseException("Invalid JSON data in database " +
					"action: " + ex.getMessage(), ex);
		}
	}
}
