/*
 * Defines the "summary_events" table and a three-step upgrade. At version 1, every row is moved
 * into "location_events" before the new classification columns are added, and the user's action
 * table gets the same move with each action relabelled. The moving is done by moveToTable, which
 * works one calendar day at a time until the source is empty. It uses an InsertMapCreator to shape
 * each copied row.
 */
package nl.zalleren.r2d2.client.project.carebox;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseActionTable;
import nl.zalleren.r2d2.dao.DatabaseCache;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseTableDef;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDate;

/**
 * Database table definition for {@link SummaryEvent} objects.
 */
public class SummaryEventTable extends DatabaseTableDef<SummaryEvent> {
	public static final String NAME = "summary_events";

	/**
	 * Must match the value returned by upgradeTableV2, the last step in the chain.
	 */
	private static final int VERSION = 3;

	public SummaryEventTable() {
		super(NAME, SummaryEvent.class, VERSION);
	}

	@Override
	public int upgradeTable(int currentVersion, Database database,
			String tableName) throws DatabaseException {
		if (currentVersion == 0) {
			return upgradeTableV0(database, tableName);
		} else if (currentVersion == 1) {
			return upgradeTableV1(database, tableName);
		} else if (currentVersion == 2) {
			return upgradeTableV2(database, tableName);
		} else {
			return VERSION;
		}
	}

	@Override
	public int upgradeActionTable(int currentVersion, Database database,
			DatabaseActionTable actionTable) throws DatabaseException {
		// Only version 1 of the action table has its own step, matching the data move in
		// upgradeTableV1.
		if (currentVersion == 1) {
			return upgradeActionTableV1(database, actionTable);
		} else {
			return super.upgradeActionTable(currentVersion, database,
					actionTable);
		}
	}

	private int upgradeTableV0(Database database, String tableName)
			throws DatabaseException {
		database.dropIndex(tableName, "localTime");
		return 1;
	}

	private int upgradeTableV1(Database database, String tableName)
			throws DatabaseException {
		// Makes sure the target table exists before rows are inserted into it.
		database.initTable(new LocationEventTable());
		// Rows are copied with their columns unchanged and ordered by utcTime; after this call the
		// summary table is empty.
		moveToTable(database, tableName, LocationEventTable.NAME, "utcTime",
				map -> new LinkedHashMap<>(map)
		);
		// The columns are added only after the move, so they are never filled for the moved rows.
		database.addColumn(tableName, new DatabaseColumnDef("type",
				DatabaseType.STRING));
		database.addColumn(tableName, new DatabaseColumnDef("category",
				DatabaseType.STRING, true));
		database.addColumn(tableName, new DatabaseColumnDef("eventId",
				DatabaseType.STRING));
		database.addColumn(tableName, new DatabaseColumnDef("eventTime",
				DatabaseType.STRING));
		return 2;
	}

	private int upgradeActionTableV1(Database database,
			DatabaseActionTable actionTable) throws DatabaseException {
		DatabaseCache cache = DatabaseCache.getInstance();
		// Obtains the same user's action table for "location_events" as the destination.
		DatabaseActionTable targetTable = cache.initActionTable(database,
				actionTable.getUserTableKey().getUser(),
				LocationEventTable.NAME);
		// Action rows are grouped by their "time" field, and each copy has its "table" entry set
		// to "location_events" so it names the table the data now lives in.
		moveToTable(database, actionTable.getName(), targetTable.getName(),
				"time", map -> {
					Map<String, Object> newMap = new LinkedHashMap<>(map);
					newMap.put("table", LocationEventTable.NAME);
					return newMap;
				}
		);
		return 2;
	}

	/**
	 * Moves all rows from the source table to the target table, one day at a
	 * time, ordered by the specified time field.
	 */
	private void moveToTable(Database database, String sourceTable,
			String targetTable, String timeField, InsertMapCreator mapCreator)
			throws DatabaseException {
		// Every select in the loop uses this sort, so the single row read first decides which day
		// is moved next.
		DatabaseSort[] sorts = {new DatabaseSort(timeField, true)};

		// The loop ends only when the source is empty; each pass removes at least that first row,
		// because its time lies inside the day range it defines.
		while (database.count(sourceTable, null) > 0) {
			List<Map<String,Object>> rows = database.selectMaps(sourceTable,
					null, 1, sorts);
			Map<String,Object> row0 = rows.get(0);
			long utcTime = ((Number)row0.get(timeField)).longValue();
			// LocalDate uses the JVM default zone. With a UTC default, a time of 90,000,000 gives
			// fromTime 86,400,000 and untilTime 172,800,000.
			LocalDate day = new LocalDate(utcTime);
			long fromTime = day.toDateTimeAtStartOfDay().getMillis();
			long untilTime = day.plusDays(1).toDateTimeAtStartOfDay()
					.getMillis();
			DatabaseCriteria criteria = new DatabaseCriteria.And(
					new DatabaseCriteria.GreaterEqual(timeField, fromTime),
					new DatabaseCriteria.LessThan(timeField, untilTime));
			// Fetches every row of that day; the lower bound is inclusive and the upper bound
			// exclusive, so no row falls into two days.
			rows = database.selectMaps(sourceTable, criteria, 0, sorts);

			List<Map<String,Object>> insertMaps = new ArrayList<>();
			for (Map<String,Object> row : rows) {
				insertMaps.add(mapCreator.createMap(row));
			}
			// The insert comes before the delete, so if it throws, the day's rows stay in the
			// source table.
			database.insertMaps(targetTable, insertMaps);
			database.delete(sourceTable, criteria);
		}
	}

	private int upgradeTableV2(Database database, String tableName)
			throws DatabaseException {
		// The index is named "localTime" and covers the column of the same name.
		database.createIndex(tableName, new DatabaseIndex("localTime",
				"localTime"));
		return 3;
	}

	/**
	 * Turns one source row into the map to insert. The table upgrade returns a plain copy, and the
	 * action-table upgrade returns a copy with "table" overwritten.
	 */
	private interface InsertMapCreator {
		Map<String,Object> createMap(Map<String,?> sourceMap);
	}
}
