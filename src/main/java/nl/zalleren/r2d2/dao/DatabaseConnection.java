package nl.zalleren.r2d2.dao;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Connection to the databases of one storage. A connection is opened per job
 * and closed when the job ends. It may be closed from another thread to
 * cancel the job, after which database operations fail with a {@link
 * DatabaseException}.
 */
public abstract class DatabaseConnection {
	private boolean syncEnabled = false;
	private boolean saveSyncedRemoteActions = true;
	private final Map<String,Database> databases = new HashMap<>();

	public DatabaseConnection() {
	}

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	/**
	 * Sets whether databases opened by this connection record database
	 * actions for synchronisation.
	 */
	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSaveSyncedRemoteActions() {
		return saveSyncedRemoteActions;
	}

	/**
	 * Sets whether actions received from the server are recorded as well
	 * when they are applied.
	 */
	public void setSaveSyncedRemoteActions(boolean saveSyncedRemoteActions) {
		this.saveSyncedRemoteActions = saveSyncedRemoteActions;
	}

	/**
	 * Returns a database that already exists. The tables should have been
	 * initialised with {@link #initDatabase(String, List, boolean)
	 * initDatabase()} in this process.
	 *
	 * @param name the database name
	 * @return the database
	 * @throws DatabaseException if the database can't be opened
	 */
	public Database getDatabase(String name) throws DatabaseException {
		synchronized (databases) {
			Database db = databases.get(name);
			if (db == null) {
				db = doGetDatabase(name);
				db.setSyncEnabled(syncEnabled);
				db.setSaveSyncedRemoteActions(saveSyncedRemoteActions);
				databases.put(name, db);
			}
			return db;
		}
	}

	/**
	 * Opens or creates a database and initialises its tables: tables are
	 * created or upgraded. If "dropOldTables" is true, tables that are not in
	 * the list are dropped.
	 *
	 * @param name the database name
	 * @param tables the table definitions
	 * @param dropOldTables true if tables that are not in the list should be
	 * dropped
	 * @return the database
	 * @throws DatabaseException if a database error occurs
	 */
	public Database initDatabase(String name,
			List<? extends DatabaseTableDef<?>> tables, boolean dropOldTables)
			throws DatabaseException {
		DatabaseCache.getInstance().clear(name);
		Database db;
		if (!databaseExists(name))
			db = createDatabase(name);
		else
			db = getDatabase(name);
		db.setSyncEnabled(syncEnabled);
		db.setSaveSyncedRemoteActions(saveSyncedRemoteActions);
		db.initTables(tables, dropOldTables);
		return db;
	}

	/**
	 * Drops a database if it exists.
	 *
	 * @param name the database name
	 * @throws DatabaseException if the database can't be dropped
	 */
	public void dropDatabase(String name) throws DatabaseException {
		synchronized (databases) {
			databases.remove(name);
		}
		DatabaseCache.getInstance().clear(name);
		if (databaseExists(name))
			doDropDatabase(name);
	}

	/**
	 * Closes the connection. Operations that are waiting or later started
	 * fail with a DatabaseException.
	 */
	public abstract void close();

	protected abstract boolean databaseExists(String name);

	protected abstract Database createDatabase(String name)
			throws DatabaseException;

	protected abstract Database doGetDatabase(String name)
			throws DatabaseException;

	protected abstract void doDropDatabase(String name)
			throws DatabaseException;
}
