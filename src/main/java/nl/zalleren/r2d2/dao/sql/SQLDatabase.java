/*
 * Turns the table operations of Database into SQL run by an SQLQueryRunner. Reads use a per-table
 * column cache loaded from the runner, and every schema change clears that table's entry. Criteria
 * become a WHERE clause with ? placeholders whose values are gathered in order, and sorts become
 * an ORDER BY clause. Dropping or renaming a column copies the whole table in one transaction and
 * recreates the indices that still fit.
 */
package nl.zalleren.r2d2.dao.sql;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseColumnDef;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseIndex;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.DatabaseType;

/**
 * Database that runs SQL queries through an {@link SQLQueryRunner}. Values
 * in criteria are passed as ? parameters. Index names in the database are
 * table + "." + index name. Columns that SQLite can't drop or rename in place
 * are dropped or renamed by copying the table.
 */
public abstract class SQLDatabase extends Database {
	private SQLQueryRunner queryRunner;

	public SQLDatabase(String name, SQLQueryRunner queryRunner) {
		super(name);
		this.queryRunner = queryRunner;
	}

	protected SQLQueryRunner getQueryRunner() {
		return queryRunner;
	}

	/**
	 * Escapes a table, column or index name for use in an SQL string.
	 */
	protected String escapeName(String name) {
		if (isBacktickNames())
			return "`" + name + "`";
		else
			return "\"" + name + "\"";
	}

	/**
	 * Returns the SQL type of a column type.
	 */
	protected abstract String getColumnSqlType(DatabaseType type);

	/**
	 * Returns the indices of a table, with names without the prefix
	 * table + ".".
	 */
	protected abstract List<DatabaseIndex> getIndices(String table)
			throws DatabaseException;

	/**
	 * Returns true if names should be escaped with backticks, false for
	 * double quotes.
	 */
	protected abstract boolean isBacktickNames();

	@Override
	protected void createDbTable(String table, List<DatabaseColumnDef> columns)
			throws DatabaseException {
		// The id column is always first, as the TEXT primary key, and is not taken from the column
		// definitions.
		StringBuilder sql = new StringBuilder("CREATE TABLE " +
				escapeName(table) + " (" + escapeName("id") +
				" TEXT PRIMARY KEY");
		for (DatabaseColumnDef column : columns) {
			sql.append(", ").append(escapeName(column.getName())).append(" ")
					.append(getColumnSqlType(column.getType()));
		}
		sql.append(")");
		queryRunner.execSQL(sql.toString());
		invalidateColumns(table);
		for (DatabaseColumnDef column : columns) {
			// Each indexed column gets a one-column index named after it, so column user of table
			// notes gives index notes.user.
			if (column.isIndex()) {
				createIndex(table, new DatabaseIndex(column.getName(),
						column.getName()));
			}
		}
	}

	@Override
	protected void dropDbTable(String table) throws DatabaseException {
		// IF EXISTS makes dropping a missing table a no-op.
		queryRunner.execSQL("DROP TABLE IF EXISTS " + escapeName(table));
		invalidateColumns(table);
	}

	@Override
	protected List<String> selectDbColumns(String table)
			throws DatabaseException {
		return new ArrayList<>(getColumns(table).keySet());
	}

	@Override
	public void addColumn(String table, DatabaseColumnDef column)
			throws DatabaseException {
		queryRunner.execSQL("ALTER TABLE " + escapeName(table) +
				" ADD COLUMN " + escapeName(column.getName()) + " " +
				getColumnSqlType(column.getType()));
		invalidateColumns(table);
		if (column.isIndex()) {
			createIndex(table, new DatabaseIndex(column.getName(),
					column.getName()));
		}
	}

	@Override
	public void dropColumn(String table, String column)
			throws DatabaseException {
		// A null new name makes rebuildTable leave the column out.
		rebuildTable(table, column, null);
	}

	@Override
	public void renameColumn(String table, String oldName, String newName)
			throws DatabaseException {
		rebuildTable(table, oldName, newName);
	}

	/**
	 * Drops (newName null) or renames a column: renames the table to a
	 * temporary table, creates the new table, copies the rows, drops the
	 * temporary table and creates the indices again.
	 */
	private void rebuildTable(String table, String column, String newName)
			throws DatabaseException {
		// Read from the runner, not the cache, so the copy uses the current declared types.
		LinkedHashMap<String,String> columns = queryRunner.getTableColumns(
				table);
		if (!columns.containsKey(column)) {
			throw new DatabaseException("Column \"" + column +
					"\" not found in table " + table);
		}
		List<DatabaseIndex> indices = getIndices(table);
		String tmpTable = "_tmp_" + table;
		StringBuilder create = new StringBuilder();
		StringBuilder oldColumns = new StringBuilder();
		StringBuilder newColumns = new StringBuilder();
		// Builds three lists in the same order: new definitions, source names and target names.
		// Example: columns id, a, b with b renamed to c give id TEXT PRIMARY KEY, a, c; select id,
		// a, b; insert id, a, c. Dropping b skips it in all three.
		for (String name : columns.keySet()) {
			String target = name;
			if (name.equals(column)) {
				if (newName == null)
					continue;
				target = newName;
			}
			if (create.length() > 0) {
				create.append(", ");
				oldColumns.append(", ");
				newColumns.append(", ");
			}
			create.append(escapeName(target)).append(" ")
					.append(columns.get(name));
			if (target.equals("id"))
				create.append(" PRIMARY KEY");
			oldColumns.append(escapeName(name));
			newColumns.append(escapeName(target));
		}
		// All steps share one transaction, so any failure rolls back to the original table.
		queryRunner.beginTransaction();
		boolean rebuilt = false;
		try {
			queryRunner.renameTable(table, tmpTable);
			queryRunner.execSQL("CREATE TABLE " + escapeName(table) + " (" +
					create + ")");
			queryRunner.execSQL("INSERT INTO " + escapeName(table) + " (" +
					newColumns + ") SELECT " + oldColumns + " FROM " +
					escapeName(tmpTable));
			queryRunner.execSQL("DROP TABLE " + escapeName(tmpTable));
			for (DatabaseIndex index : indices) {
				List<String> fields = new ArrayList<>();
				// A dropped column maps to null and falls out of the list, so an index using it is
				// not recreated. Example: index ab on (a, b) is skipped when b is dropped, and
				// rebuilt on (a, c) when b becomes c.
				for (String field : index.getFields()) {
					if (field.equals(column))
						field = newName;
					if (field != null)
						fields.add(field);
				}
				if (fields.size() == index.getFields().length) {
					createIndex(table, new DatabaseIndex(index.getName(),
							fields.toArray(new String[0])));
				}
			}
			// Reached only if every step succeeded; otherwise the finally block rolls back.
			rebuilt = true;
		} finally {
			invalidateColumns(table);
			if (rebuilt)
				queryRunner.commitTransaction();
			else
				queryRunner.rollbackTransaction();
		}
	}

	@Override
	public void createIndex(String table, DatabaseIndex index)
			throws DatabaseException {
		StringBuilder fields = new StringBuilder();
		for (String field : index.getFields()) {
			if (fields.length() > 0)
				fields.append(", ");
			fields.append(escapeName(field));
		}
		// IF NOT EXISTS keeps an existing index of the same table.name, even if its fields differ.
		queryRunner.execSQL("CREATE INDEX IF NOT EXISTS " +
				escapeName(table + "." + index.getName()) + " ON " +
				escapeName(table) + " (" + fields + ")");
	}

	@Override
	public void dropIndex(String table, String index) throws DatabaseException {
		// Takes the unprefixed name and adds the table prefix, matching createIndex.
		queryRunner.execSQL("DROP INDEX IF EXISTS " +
				escapeName(table + "." + index));
	}

	@Override
	protected List<Map<String,Object>> selectDbMaps(String table,
			DatabaseCriteria criteria, int limit, DatabaseSort[] sort)
			throws DatabaseException {
		// Every column is selected in table order, and that order drives the cursor reads below.
		LinkedHashMap<String,String> columns = getColumns(table);
		String[] names = columns.keySet().toArray(new String[0]);
		List<String> args = new ArrayList<>();
		String where = getWhere(criteria, args);
		String orderBy = getOrderBy(sort);
		SQLCursor cursor = queryRunner.query(table, names, where,
				toArgs(args), null, null, orderBy,
				limit > 0 ? Integer.toString(limit) : null);
		List<Map<String,Object>> result = new ArrayList<>();
		try {
			for (boolean moved = cursor.moveToFirst(); moved;
					moved = cursor.moveToNext()) {
				Map<String,Object> row = new LinkedHashMap<>();
				for (int i = 0; i < names.length; i++) {
					// Cursor columns start at 1, hence i + 1; the declared type decides between
					// Long, Double and String.
					row.put(names[i], cursor.getValue(i + 1,
							getReadType(columns.get(names[i]))));
				}
				result.add(row);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	@Override
	protected int countDb(String table, DatabaseCriteria criteria)
			throws DatabaseException {
		List<String> args = new ArrayList<>();
		String where = getWhere(criteria, args);
		return queryRunner.count(table, new String[] { "id" }, where,
				toArgs(args));
	}

	@Override
	protected void insertDb(String table, List<? extends Map<String,?>> rows)
			throws DatabaseException {
		if (rows.isEmpty())
			return;
		queryRunner.insert(table, rows);
	}

	@Override
	protected void updateDb(String table, DatabaseCriteria criteria,
			Map<String,?> values) throws DatabaseException {
		// With no columns to set, no UPDATE is issued.
		if (values.isEmpty())
			return;
		List<String> args = new ArrayList<>();
		String where = getWhere(criteria, args);
		queryRunner.update(table, values, where, toArgs(args));
	}

	@Override
	protected void deleteDb(String table, DatabaseCriteria criteria)
			throws DatabaseException {
		List<String> args = new ArrayList<>();
		String where = getWhere(criteria, args);
		queryRunner.delete(table, where, toArgs(args));
	}

	private LinkedHashMap<String,String> getColumns(String table)
			throws DatabaseException {
		Map<String,LinkedHashMap<String,String>> cache = getColumnCache();
		String key = table.toLowerCase();
		synchronized (cache) {
			LinkedHashMap<String,String> columns = cache.get(key);
			if (columns != null)
				return columns;
		}
		// The lock is not held while the runner reads, so concurrent misses may each load and
		// store the columns.
		LinkedHashMap<String,String> columns = queryRunner.getTableColumns(
				table);
		// No columns counts as a missing table and is not cached, so a later call asks the runner
		// again.
		if (columns.isEmpty())
			throw new DatabaseException("Table not found: " + table);
		synchronized (cache) {
			cache.put(key, columns);
		}
		return columns;
	}

	private void invalidateColumns(String table) {
		Map<String,LinkedHashMap<String,String>> cache = getColumnCache();
		synchronized (cache) {
			cache.remove(table.toLowerCase());
		}
	}

	/**
	 * Returns the type for SQLCursor.getValue(): "INTEGER", "REAL" or
	 * "TEXT".
	 */
	private String getReadType(String declaredType) {
		// Matches substrings of the upper-cased type: BIGINT gives INTEGER, DOUBLE PRECISION or
		// FLOAT gives REAL, and VARCHAR(20) or null gives TEXT.
		String type = declaredType == null ? "" : declaredType.toUpperCase();
		if (type.contains("INT"))
			return "INTEGER";
		if (type.contains("REAL") || type.contains("FLOA") ||
				type.contains("DOUB"))
			return "REAL";
		return "TEXT";
	}

	private String[] toArgs(List<String> args) {
		// Null rather than an empty array when there are no placeholders.
		return args.isEmpty() ? null : args.toArray(new String[0]);
	}

	/**
	 * Returns the WHERE clause for the criteria, or null for null criteria.
	 * The values are added to "args".
	 */
	private String getWhere(DatabaseCriteria criteria, List<String> args) {
		if (criteria == null)
			return null;
		if (criteria instanceof DatabaseCriteria.Group) {
			List<DatabaseCriteria> items =
					((DatabaseCriteria.Group)criteria).getCriteria();
			boolean and = criteria instanceof DatabaseCriteria.And;
			// An empty And matches every row and an empty Or matches none.
			if (items.isEmpty())
				return and ? "1 = 1" : "0 = 1";
			StringBuilder result = new StringBuilder();
			for (DatabaseCriteria item : items) {
				if (result.length() > 0)
					result.append(and ? " AND " : " OR ");
				// Parentheses keep nested groups intact, and args grow in the same order as the ?
				// marks. Example with double-quote names: And(Equal(direction, write),
				// Equal(table, x)) gives ("direction" = ?) AND ("table" = ?) with args [write, x].
				result.append("(").append(getWhere(item, args)).append(")");
			}
			return result.toString();
		}
		DatabaseCriteria.Column column = (DatabaseCriteria.Column)criteria;
		String name = escapeName(column.getColumn());
		// Values are converted to database form, then bound as strings.
		Object value = DatabaseObjectMapper.toDbValue(column.getValue());
		if (criteria instanceof DatabaseCriteria.Equal) {
			// Null uses IS NULL and IS NOT NULL, since = and != never match NULL in SQL.
			if (value == null)
				return name + " IS NULL";
			args.add(value.toString());
			return name + " = ?";
		} else if (criteria instanceof DatabaseCriteria.NotEqual) {
			if (value == null)
				return name + " IS NOT NULL";
			args.add(value.toString());
			return name + " != ?";
		}
		// A range test against null matches nothing.
		if (value == null)
			return "0 = 1";
		args.add(value.toString());
		// Any column criterion other than Equal, NotEqual and GreaterEqual becomes name < ?.
		if (criteria instanceof DatabaseCriteria.GreaterEqual)
			return name + " >= ?";
		else
			return name + " < ?";
	}

	private String getOrderBy(DatabaseSort[] sort) {
		// No sort gives no ORDER BY; otherwise [time ascending, id descending] gives "time" ASC,
		// "id" DESC.
		if (sort == null || sort.length == 0)
			return null;
		StringBuilder result = new StringBuilder();
		for (DatabaseSort item : sort) {
			if (result.length() > 0)
				result.append(", ");
			result.append(escapeName(item.getColumn()))
					.append(item.isAscending() ? " ASC" : " DESC");
		}
		return result.toString();
	}
}
