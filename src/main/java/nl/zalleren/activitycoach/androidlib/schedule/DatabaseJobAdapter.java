package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

/**
 * <p>
 * A default implementation of {@link DatabaseJobListener} which doesn't do
 * anything.
 *
 * @param <T> the type returned by the database job if successful
 */
public class DatabaseJobAdapter<T> implements DatabaseJobListener<T> {
	/**
	 * Every callback is a no-op, so subclasses override only the events they need and inherit
	 * empty handling for the rest.
	 */
	@Override
	public void onSuccess(DatabaseJob<T> job, T result) {
		// Do nothing
	}

	@Override
	public void onCancelled(DatabaseJob<T> job) {
		// Do nothing
	}

	@Override
	public void onIOException(DatabaseJob<T> job, IOException e) {
		// Do nothing
	}

	@Override
	public void onDatabaseException(DatabaseJob<T> job, DatabaseException e) {
		// Do nothing
	}
}
