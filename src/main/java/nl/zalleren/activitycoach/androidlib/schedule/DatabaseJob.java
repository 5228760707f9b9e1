package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.slf4j.Logger;

/**
 * A database job contains a database operation as part of a scheduled app job.
 * It will set up a database connection and pass it to your job's
 * {@link #runDatabaseJob(DatabaseConnection, String, String)} implementation.
 * When the job is finished, the database connection will be closed again. In
 * case of any exceptions, the exception will be captured and stored in
 * {@link #getException()}.
 * 
 * @param <T> the type that the job will return when it finishes successfully
 */
public abstract class DatabaseJob<T> implements Job {
	private String project;
	private String user;
	private Logger logger;

	/**
	 * cancelled, dbConn, result, exception and success are written only while holding lock;
	 * cancelled is only ever set to true, never back.
	 */
	private boolean cancelled = false;
	private DatabaseConnection dbConn = null;
	private final Object lock = new Object();

	private T result = null;
	private Exception exception = null;
	private boolean success = false;

	/**
	 * Constructs a new database job.
	 * 
	 * @param project the project to use for inserting new records into the
	 * database
	 * @param user the user to use for inserting new records into the database
	 */
	public DatabaseJob(String project, String user) {
		this.project = project;
		this.user = user;
		this.logger = AppComponents.getLogger(getClass().getSimpleName());
	}

	/**
	 * Returns the project to use for inserting new records into the database.
	 * 
	 * @return the project to use for inserting new records into the database
	 */
	public final String getProject() {
		return project;
	}

	/**
	 * Returns the user to use for inserting new records into the database.
	 *
	 * @return the user to use for inserting new records into the database
	 */
	public final String getUser() {
		return user;
	}

	/**
	 * Returns the result of the database job. The result is only set if the job
	 * was successful.
	 * 
	 * @return the result
	 */
	public final T getResult() {
		return result;
	}

	/**
	 * Returns the exception that occurred during the job. The exception is only
	 * set if the job was not successful.
	 * 
	 * @return the exception
	 */
	public final Exception getException() {
		return exception;
	}

	public final boolean isCancelled() {
		synchronized (lock) {
			return cancelled;
		}
	}

	public final boolean isSuccess() {
		return success;
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation creates a database connection and passes it to
	 * {@link #runDatabaseJob(DatabaseConnection, String, String)}. The returned
	 * value will then be stored as {@link #getResult()}. If a
	 * {@link DatabaseException} occurs, it will be stored as
	 * {@link #getException()}. The value returned by
	 * {@link #runDatabaseJob(DatabaseConnection, String, String)} will then be
	 * made available by {@link #getResult()} and the job will be marked a
	 * success.
	 * <p>
	 * The only exception to this is that if the job was cancelled while it was
	 * running, no result or exception will be saved. If you need to do any
	 * cleanup after the job has been cancelled, you should override
	 * {@link #cancel()}.
	 */
	@Override
	public void run() {
		logger.info("Run " + getClass().getSimpleName());
		
		DatabaseConnection dbConn;
		try {
			// The connection is opened outside the lock, so a slow open never blocks cancel(); an
			// open failure is stored only if no cancel came in meanwhile.
			dbConn = DatabaseLoader.openConnection();
		} catch (IOException e) {
			synchronized (lock) {
				if (!cancelled) {
					exception = e;
					logger.error("Can't connect to database: " + e.getMessage(),
							e);
				}
			}
			return;
		}

		synchronized (lock) {
			// Check if cancelled
			if (cancelled) {
				dbConn.close();
				return;
			}
			// Publishing the connection lets cancel() close it while runDatabaseJob is still using
			// it.
			this.dbConn = dbConn;
		}
		T result;
		try {
			// Exceptions other than DatabaseException propagate out of run(), and the finally
			// block still closes the connection.
			result = runDatabaseJob(dbConn, project, user);
		} catch (DatabaseException e) {
			synchronized (lock) {
				// Check if cancelled
				if (!cancelled) {
					exception = e;
					logger.error("Database error: " + e.getMessage(), e);
				}
			}
			return;
		} finally {
			// When cancelled, cancel() has already closed the connection and cleared the field, so
			// it is not closed a second time here.
			synchronized (lock) {
				// Check if cancelled
				if (!cancelled) {
					dbConn.close();
					this.dbConn = null;
				}
			}
		}
		synchronized (lock) {
			// Check if cancelled
			if (cancelled) return;
			this.result = result;
			success = true;
		}
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This implementation ensures that the running database connection is
	 * closed if the running job was cancelled. What happens afterwards depends
	 * on your implementation of {@link #runDatabaseJob(DatabaseConnection,
	 * String, String)}.
	 */
	@Override
	public void cancel() {
		synchronized (lock) {
			// Repeated calls return early, so cancel() closes the connection at most once.
			if (cancelled) return;
			cancelled = true;
			
			// Close database connection manually if running
			if (dbConn != null) {
				dbConn.close();
				dbConn = null;
			}
		}
	}

	/**
	 * Implements the database job. This method provides a database connection
	 * to execute database operations.
	 *
	 * @param dbConn the database connection
	 * @param project the project to use for inserting new records into the
	 * database
	 * @param user the user to use for inserting new records into the database
	 * @return the result of the database job
	 * @throws DatabaseException if a database error occurs
	 */
	protected abstract T runDatabaseJob(DatabaseConnection dbConn,
			String project, String user) throws DatabaseException;
}
