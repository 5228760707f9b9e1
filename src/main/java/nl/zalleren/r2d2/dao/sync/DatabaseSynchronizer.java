package nl.zalleren.r2d2.dao.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import nl.zalleren.r2d2.dao.AbstractDatabaseObject;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseAction;
import nl.zalleren.r2d2.dao.DatabaseActionTable;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Local side of the synchronisation of a database with the server, for one
 * user and a selection of tables.
 *
 * <p>Configuration: the user (the sync subject), include and exclude tables
 * (empty include list = all tables; exclusion wins), "syncGeneral" (false:
 * skip tables without column "user") and time range restrictions per
 * table.</p>
 *
 * <p>Writing: {@link #getProgress(Database, boolean) getProgress(db, true)}
 * gives the stored write progress, {@link #getLocalActions(Database, List,
 * int) getLocalActions()} the next batch of local actions after that
 * progress, {@link #updateProgress(List, List) updateProgress()} the progress
 * after sending a batch, which is stored with {@link #saveProgress(Database,
 * boolean, List) saveProgress()}. Reading: getProgress(db, false) gives the
 * stored read progress to send to the server, {@link
 * #writeRemoteActions(Database, List) writeRemoteActions()} applies the
 * received actions without recording them as local actions (unless
 * saveSyncedRemoteActions is enabled), and saveProgress(db, false, ...)
 * stores the progress returned by the server. Progress is stored in the
 * internal table "_sync_progress".</p>
 */
public class DatabaseSynchronizer {
	private static final int DELETE_BATCH_SIZE = 100;

	private boolean syncGeneral = true;
	private String user = null;
	private List<String> includeTables = new ArrayList<>();
	private List<String> excludeTables = new ArrayList<>();
	private List<SyncTimeRangeRestriction> timeRangeRestrictions =
			new ArrayList<>();

	public DatabaseSynchronizer() {
	}

	public boolean isSyncGeneral() {
		return syncGeneral;
	}

	/**
	 * Sets whether tables without column "user" are synchronised.
	 */
	public void setSyncGeneral(boolean syncGeneral) {
		this.syncGeneral = syncGeneral;
	}

	public String getUser() {
		return user;
	}

	/**
	 * Sets the user whose records are synchronised. If null, all users.
	 */
	public void setUser(String user) {
		this.user = user;
	}

	public List<String> getIncludeTables() {
		return includeTables;
	}

	public void setIncludeTables(List<String> includeTables) {
		this.includeTables = includeTables == null ? new ArrayList<>() :
				new ArrayList<>(includeTables);
	}

	public List<String> getExcludeTables() {
		return excludeTables;
	}

	public void setExcludeTables(List<String> excludeTables) {
		this.excludeTables = excludeTables == null ? new ArrayList<>() :
				new ArrayList<>(excludeTables);
	}

	public List<SyncTimeRangeRestriction> getTimeRangeRestrictions() {
		return timeRangeRestrictions;
	}

	public void setTimeRangeRestrictions(
			List<SyncTimeRangeRestriction> timeRangeRestrictions) {
		this.timeRangeRestrictions = timeRangeRestrictions == null ?
				new ArrayList<>() : new ArrayList<>(timeRangeRestrictions);
	}

	/**
	 * Returns the logical names of the registered tables of the database
	 * that are selected for synchronisation.
	 */
	public List<String> getSyncTables(Database db) {
		List<String> result = new ArrayList<>();
		for (DatabaseTableDef<?> def : db.getTableDefs()) {
			String table = def.getName();
			if (table.startsWith("_") || excludeTables.contains(table))
				continue;
			if (!includeTables.isEmpty() && !includeTables.contains(table))
				continue;
			if (!syncGeneral && !DatabaseObjectMapper.hasField(
					def.getDataClass(), "user"))
				continue;
			result.add(table);
		}
		return result;
	}

	/**
	 * Returns the stored progress for the selected tables and user: one item
	 * per table and user with an action table (time 0 if nothing has been
	 * exchanged yet).
	 *
	 * @param db the database
	 * @param write true for the write progress (local actions sent to the
	 * server), false for the read progress (remote actions received)
	 * @return the progress
	 * @throws DatabaseException if a database error occurs
	 */
	public List<SyncProgress> getProgress(Database db, boolean write)
			throws DatabaseException {
		db.initTable(new SyncProgressTable());
		List<SyncProgress> result = new ArrayList<>();
		for (String table : getSyncTables(db)) {
			Set<String> users = new HashSet<>();
			List<SyncProgressRecord> records = db.select(
					new SyncProgressTable(), new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("direction", direction(write)),
					new DatabaseCriteria.Equal("table", table)), 0);
			for (SyncProgressRecord record : records) {
				if (user != null && !user.equals(record.user))
					continue;
				users.add(record.user);
				result.add(new SyncProgress(table, record.user, record.time));
			}
			for (DatabaseActionTable actionTable : getActionTables(db, table)) {
				String actionUser = actionTable.getUserTableKey().getUser();
				if (!users.contains(actionUser)) {
					users.add(actionUser);
					result.add(new SyncProgress(table, actionUser, 0));
				}
			}
			if (user != null && !users.contains(user))
				result.add(new SyncProgress(table, user, 0));
		}
		return result;
	}

	/**
	 * Stores progress.
	 *
	 * @param db the database
	 * @param write true for the write progress, false for the read progress
	 * @param progress the progress
	 * @throws DatabaseException if a database error occurs
	 */
	public void saveProgress(Database db, boolean write,
			List<SyncProgress> progress) throws DatabaseException {
		db.initTable(new SyncProgressTable());
		for (SyncProgress item : progress) {
			SyncProgressRecord record = new SyncProgressRecord();
			record.direction = direction(write);
			record.table = item.getTable();
			record.user = item.getUser();
			record.time = item.getTime();
			record.setId(record.direction + ":" + item.getTable() + ":" +
					item.getUser());
			db.delete(SyncProgressTable.NAME, record);
			db.insert(SyncProgressTable.NAME, record);
		}
	}

	/**
	 * Returns the progress after the specified actions have been exchanged:
	 * the time of each table and user is set to the latest action time.
	 */
	public static List<SyncProgress> updateProgress(List<SyncProgress> progress,
			List<DatabaseAction> actions) {
		List<SyncProgress> result = new ArrayList<>();
		for (SyncProgress item : progress) {
			SyncProgress copy = new SyncProgress(item.getTable(),
					item.getUser(), item.getTime());
			copy.setRemaining(item.getRemaining());
			result.add(copy);
		}
		for (DatabaseAction action : actions) {
			SyncProgress item = findProgress(result, action.getTable(),
					action.getUser());
			if (item == null) {
				item = new SyncProgress(action.getTable(), action.getUser(), 0);
				result.add(item);
			}
			item.setTime(Math.max(item.getTime(), action.getTime()));
		}
		return result;
	}

	/**
	 * Returns at most "maxCount" local actions of the selected tables and
	 * user that come after the progress, oldest first. For a table with time
	 * range restrictions, only actions for records in the time ranges are
	 * returned (actions without "utcTime" in their data are always
	 * returned). Actions received from the server are skipped.
	 *
	 * @param db the database
	 * @param progress the write progress (missing items = time 0)
	 * @param maxCount the maximum number of actions (0 = no limit)
	 * @return the actions
	 * @throws DatabaseException if a database error occurs
	 */
	public List<DatabaseAction> getLocalActions(Database db,
			List<SyncProgress> progress, int maxCount)
			throws DatabaseException {
		List<DatabaseAction> result = new ArrayList<>();
		DatabaseObjectMapper mapper = new DatabaseObjectMapper();
		for (String table : getSyncTables(db)) {
			List<SyncTimeRangeRestriction> ranges = getTimeRanges(table);
			for (DatabaseActionTable actionTable : getActionTables(db, table)) {
				long after = getProgressTime(progress, table,
						actionTable.getUserTableKey().getUser());
				DatabaseCriteria criteria = new DatabaseCriteria.And(
						new DatabaseCriteria.GreaterEqual("time", after + 1),
						new DatabaseCriteria.NotEqual("source",
								DatabaseAction.SOURCE_REMOTE));
				List<Map<String,Object>> rows = db.selectMaps(
						actionTable.getName(), criteria,
						ranges.isEmpty() ? maxCount : 0,
						new DatabaseSort("time", true));
				for (Map<String,Object> row : rows) {
					DatabaseAction action = mapper.mapToObject(row,
							DatabaseAction.class, false);
					if (isInTimeRanges(action, ranges))
						result.add(action);
				}
			}
		}
		result.sort(Comparator.comparingLong(DatabaseAction::getTime));
		if (maxCount > 0 && result.size() > maxCount)
			result = new ArrayList<>(result.subList(0, maxCount));
		return result;
	}

	/**
	 * Returns the number of local actions of the selected tables and user
	 * that come after the progress (without time range restrictions). This
	 * can be used as an estimate of the remaining actions.
	 */
	public int countLocalActions(Database db, List<SyncProgress> progress)
			throws DatabaseException {
		int count = 0;
		for (String table : getSyncTables(db)) {
			for (DatabaseActionTable actionTable : getActionTables(db, table)) {
				long after = getProgressTime(progress, table,
						actionTable.getUserTableKey().getUser());
				count += db.count(actionTable.getName(),
						new DatabaseCriteria.And(
						new DatabaseCriteria.GreaterEqual("time", after + 1),
						new DatabaseCriteria.NotEqual("source",
								DatabaseAction.SOURCE_REMOTE)));
			}
		}
		return count;
	}

	/**
	 * Applies actions received from the server to the database. They fire
	 * database events but they are not recorded as local actions, unless the
	 * database saves synced remote actions (then with source "remote"), so
	 * they are never sent back.
	 */
	public void writeRemoteActions(Database db, List<DatabaseAction> actions)
			throws DatabaseException {
		db.writeRemoteActions(actions);
	}

	/**
	 * Deletes local records of the selected tables and user whose "utcTime"
	 * is outside all time ranges of the table, but only records without
	 * local actions after the progress, so changes that have not been sent
	 * are kept. The actions of the deleted records up to the progress are
	 * deleted as well. No actions are recorded for this purge.
	 *
	 * @param db the database
	 * @param progress the write progress; tables and users without an item
	 * use the stored write progress
	 * @throws DatabaseException if a database error occurs
	 */
	public void purgeTimeRangeRecords(Database db, List<SyncProgress> progress)
			throws DatabaseException {
		List<SyncProgress> stored = null;
		for (String table : getSyncTables(db)) {
			List<SyncTimeRangeRestriction> ranges = getTimeRanges(table);
			DatabaseTableDef<?> def = db.getTableDef(table);
			if (ranges.isEmpty() || !DatabaseObjectMapper.hasField(
					def.getDataClass(), "utcTime"))
				continue;
			List<DatabaseCriteria> outside = new ArrayList<>();
			for (SyncTimeRangeRestriction range : ranges) {
				outside.add(new DatabaseCriteria.Or(
						new DatabaseCriteria.LessThan("utcTime",
								range.getStartTime()),
						new DatabaseCriteria.GreaterEqual("utcTime",
								range.getEndTime())));
			}
			DatabaseCriteria userCriteria = user == null ? null :
					new DatabaseCriteria.Equal("user", user);
			DatabaseCriteria criteria = new DatabaseCriteria.And(userCriteria,
					new DatabaseCriteria.And(outside.toArray(
					new DatabaseCriteria[0])));
			List<Map<String,Object>> rows = db.selectMaps(table, criteria, 0);
			if (rows.isEmpty())
				continue;
			if (stored == null)
				stored = getProgress(db, true);
			Set<String> unsent = new HashSet<>();
			Map<DatabaseActionTable,Long> actionTables = new LinkedHashMap<>();
			for (DatabaseActionTable actionTable : getActionTables(db, table)) {
				String actionUser = actionTable.getUserTableKey().getUser();
				SyncProgress item = findProgress(progress, table, actionUser);
				if (item == null)
					item = findProgress(stored, table, actionUser);
				long after = item == null ? 0 : item.getTime();
				actionTables.put(actionTable, after);
				for (Map<String,Object> row : db.selectMaps(
						actionTable.getName(), new DatabaseCriteria.And(
						new DatabaseCriteria.GreaterEqual("time", after + 1),
						new DatabaseCriteria.NotEqual("source",
								DatabaseAction.SOURCE_REMOTE)), 0)) {
					unsent.add((String)row.get("recordId"));
				}
			}
			List<String> ids = new ArrayList<>();
			for (Map<String,Object> row : rows) {
				String id = (String)row.get("id");
				if (!unsent.contains(id))
					ids.add(id);
			}
			for (int i = 0; i < ids.size(); i += DELETE_BATCH_SIZE) {
				List<String> batch = ids.subList(i, Math.min(ids.size(),
						i + DELETE_BATCH_SIZE));
				db.deleteWithoutActions(table, new DatabaseCriteria.And(
						userCriteria, anyEqual("id", batch)));
				for (DatabaseActionTable actionTable : actionTables.keySet()) {
					db.deleteWithoutActions(actionTable.getName(),
							new DatabaseCriteria.And(anyEqual("recordId", batch),
							new DatabaseCriteria.LessThan("time",
							actionTables.get(actionTable) + 1)));
				}
			}
		}
	}

	private DatabaseCriteria anyEqual(String column, List<String> values) {
		DatabaseCriteria[] items = new DatabaseCriteria[values.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = new DatabaseCriteria.Equal(column, values.get(i));
		}
		return new DatabaseCriteria.Or(items);
	}

	private List<DatabaseActionTable> getActionTables(Database db,
			String table) throws DatabaseException {
		List<DatabaseActionTable> result = new ArrayList<>();
		for (DatabaseActionTable actionTable : db.getActionTables(table)) {
			if (user == null || user.equals(
					actionTable.getUserTableKey().getUser())) {
				result.add(actionTable);
			}
		}
		return result;
	}

	private List<SyncTimeRangeRestriction> getTimeRanges(String table) {
		List<SyncTimeRangeRestriction> result = new ArrayList<>();
		for (SyncTimeRangeRestriction range : timeRangeRestrictions) {
			if (table.equals(range.getTable()))
				result.add(range);
		}
		return result;
	}

	private boolean isInTimeRanges(DatabaseAction action,
			List<SyncTimeRangeRestriction> ranges) {
		if (ranges.isEmpty() || action.getData() == null)
			return true;
		Object time;
		try {
			Map<?,?> data = new ObjectMapper().readValue(action.getData(),
					Map.class);
			time = data == null ? null : data.get("utcTime");
		} catch (JsonProcessingException ex) {
			return true;
		}
		if (!(time instanceof Number))
			return true;
		for (SyncTimeRangeRestriction range : ranges) {
			if (range.containsTime(((Number)time).longValue()))
				return true;
		}
		return false;
	}

	private static SyncProgress findProgress(List<SyncProgress> progress,
			String table, String user) {
		if (progress == null)
			return null;
		for (SyncProgress item : progress) {
			if (table.equals(item.getTable()) &&
					Objects.equals(user, item.getUser()))
				return item;
		}
		return null;
	}

	private static long getProgressTime(List<SyncProgress> progress,
			String table, String user) {
		SyncProgress item = findProgress(progress, table, user);
		return item == null ? 0 : item.getTime();
	}

	private static String direction(boolean write) {
		return write ? "write" : "read";
	}

	/**
	 * Row of the internal table with the stored sync progress.
	 */
	public static class SyncProgressRecord extends AbstractDatabaseObject {
		@DatabaseField(DatabaseType.STRING)
		private String direction;
		@DatabaseField(DatabaseType.STRING)
		private String table;
		@DatabaseField(DatabaseType.STRING)
		private String user;
		@DatabaseField(DatabaseType.LONG)
		private long time;

		public SyncProgressRecord() {
		}
	}

	/**
	 * Internal table with the stored sync progress.
	 */
	public static class SyncProgressTable
			extends DatabaseTableDef<SyncProgressRecord> {
		public static final String NAME = "_sync_progress";

		public SyncProgressTable() {
			super(NAME, SyncProgressRecord.class, 1);
		}

		@Override
		public int upgradeTable(int version, Database db,
				String physicalTable) {
			return 1;
		}
	}
}
