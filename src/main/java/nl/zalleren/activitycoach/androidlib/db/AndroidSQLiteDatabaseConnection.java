/*
 * Opens Android SQLite databases by name through the app Context and coordinates per-database
 * write locks between threads. The lock state lives in static maps guarded by one static monitor,
 * so every connection in the process shares it, while the closed flag and the list of opened
 * databases belong to one instance. Each acquireWriteLock needs a matching releaseWriteLock.
 * doGetDatabase blocks while any thread holds a write lock on that name, and close wakes every
 * waiter; those waiting on this connection then fail with DatabaseException.
 */
package nl.zalleren.activitycoach.androidlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

/**
 * A database connection to an SQLite database.
 */
public class AndroidSQLiteDatabaseConnection extends DatabaseConnection {
	private static final Object LOCK = new Object();
	private static final Map<String,List<DatabaseLock>>
			DB_LOCK_REQUEST_QUEUES = new LinkedHashMap<>();
	private static final Map<String,DatabaseLock>
			CURRENT_WRITE_LOCKS = new LinkedHashMap<>();
	private boolean closed = false;
	private Context context;
	private List<SQLiteDatabase> openDbs = new ArrayList<>();

	public AndroidSQLiteDatabaseConnection(Context context) {
		this.context = context;
	}

	@Override
	protected boolean databaseExists(String database) {
		// Existence is judged by the names of the app's database files as listed by the Context.
		List<String> dbList = Arrays.asList(context.databaseList());
		return dbList.contains(database);
	}

	@Override
	protected Database createDatabase(String name) throws DatabaseException {
		return getDatabase(name);
	}

	@Override
	protected Database doGetDatabase(String name) throws DatabaseException {
		synchronized (LOCK) {
			if (closed) {
				throw new DatabaseException("Database connection closed");
			}
			// Loops because notifyAll wakes every waiter on any lock or close change; closed is
			// checked again after the wait ends.
			while (!closed && CURRENT_WRITE_LOCKS.containsKey(name)) {
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Thread interrupted: " +
							e.getMessage(), e);
				}
			}
			if (closed) {
				throw new DatabaseException("Database connection closed");
			}
			AndroidSQLiteOpenHelper helper = new AndroidSQLiteOpenHelper(
					context, name);
			// Each handle opened here is recorded so that close() can close it.
			SQLiteDatabase db = helper.getWritableDatabase();
			openDbs.add(db);
			return new AndroidSQLiteDatabase(name, this, db);
		}
	}

	@Override
	protected void doDropDatabase(String name) throws DatabaseException {
		// deleteDatabase returns false when nothing was deleted, and that is reported as a
		// failure.
		if (!context.deleteDatabase(name)) {
			throw new DatabaseException("Failed to delete database: " + name);
		}
	}

	/**
	 * Acquires a write lock for a database.
	 */
	public void acquireWriteLock(String name) throws DatabaseException {
		synchronized (LOCK) {
			List<DatabaseLock> locks = getLockRequestQueue(name);
			Thread thread = Thread.currentThread();
			DatabaseLock newLock = new DatabaseLock(thread);
			// Requests queue in arrival order, and only the head of the queue may take the lock,
			// unless the thread already holds it.
			locks.add(newLock);
			while (!closed && !canAcquireWriteLock(name, newLock)) {
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Thread interrupted: " +
							e.getMessage(), e);
				}
			}
			// The request leaves the queue whether the lock was taken or the connection closed, so
			// the next request becomes the head.
			locks.remove(newLock);
			if (closed) {
				throw new DatabaseException("Database connection closed");
			}
			DatabaseLock oldLock = CURRENT_WRITE_LOCKS.get(name);
			// Re-entry by the holding thread only increments the count: acquiring twice gives size
			// 2, and the lock is freed only after two releaseWriteLock calls.
			if (oldLock != null) {
				oldLock.size++;
			} else {
				CURRENT_WRITE_LOCKS.put(name, newLock);
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * Releases a write lock for a database.
	 */
	public void releaseWriteLock(String name) {
		synchronized (LOCK) {
			DatabaseLock lock = CURRENT_WRITE_LOCKS.get(name);
			lock.size--;
			if (lock.size == 0) {
				CURRENT_WRITE_LOCKS.remove(name);
				// Waiters are woken only once the count reaches zero and the database is free.
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * Each queue is created on first use for a database name and stays in the map afterwards.
	 */
	private List<DatabaseLock> getLockRequestQueue(String name) {
		synchronized (LOCK) {
			List<DatabaseLock> result = DB_LOCK_REQUEST_QUEUES.get(name);
			if (result == null) {
				result = new ArrayList<>();
				DB_LOCK_REQUEST_QUEUES.put(name, result);
			}
			return result;
		}
	}

	private boolean canAcquireWriteLock(String database, DatabaseLock lock) {
		synchronized (LOCK) {
			List<DatabaseLock> lockQueue = getLockRequestQueue(database);
			int index = lockQueue.indexOf(lock);
			DatabaseLock heldLock = CURRENT_WRITE_LOCKS.get(database);
			// Index 0 is the head of the queue. The thread holding the write lock may re-enter
			// ahead of it.
			if (index > 0 && (heldLock == null ||
					heldLock.thread != Thread.currentThread())) {
				// there is another higher priority lock waiting
				return false;
			}

			// the database is locked if there is another write lock but not by
			// the current thread
			Thread thread = Thread.currentThread();
			DatabaseLock writeLock = CURRENT_WRITE_LOCKS.get(database);
			return writeLock == null || writeLock.thread == thread;
		}
	}

	@Override
	public void close() {
		synchronized (LOCK) {
			if (closed) {
				return;
			}
			closed = true;
			for (SQLiteDatabase db : openDbs) {
				db.close();
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * One write-lock request or held lock: the requesting thread and how many times it currently
	 * holds the lock, starting at 1.
	 */
	private static class DatabaseLock {
		public Thread thread;
		public int size = 1;

		public DatabaseLock(Thread thread) {
			this.thread = thread;
		}
	}
}
