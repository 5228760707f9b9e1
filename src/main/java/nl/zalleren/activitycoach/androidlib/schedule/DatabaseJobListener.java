package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

/**
 * <p>
 * A database job listener listens to the events of a database job. When a
 * database job is started, it will receive the event corresponding to the
 * result of the database job:
 * <ul>
 * <li>Job finished successfully: {@link #onSuccess(DatabaseJob, Object)}</li>
 * <li>Job was cancelled: {@link #onCancelled(DatabaseJob)}</li>
 * <li>IOException occurred: {@link #onIOException(DatabaseJob, IOException)}
 * </li>
 * <li>DatabaseException occurred:
 * {@link #onDatabaseException(DatabaseJob, DatabaseException)}</li>
 * </ul>
 *
 * @param <T> the type returned by the database job if successful
 */
public interface DatabaseJobListener<T> {
	/**
	 * Is called when the database job finished successfully and returned a
	 * result.
	 *
	 * @param job the database job
	 * @param result the database job result
	 */
	void onSuccess(DatabaseJob<T> job, T result);

	/**
	 * Is called when the job was cancelled during its execution.
	 *
	 * @param job the database job
	 */
	void onCancelled(DatabaseJob<T> job);

	/**
	 * Is called when an {@link IOException} occurred during the database job.
	 *
	 * @param job the database job
	 * @param exception the exception
	 */
	void onIOException(DatabaseJob<T> job, IOException exception);

	/**
	 * Is called when a {@link DatabaseException} occurred during the database
	 * job.
	 *
	 * @param job the database job
	 * @param exception the exception
	 */
	void onDatabaseException(DatabaseJob<T> job, DatabaseException exception);
}
