package nl.zalleren.activitycoach.androidlib.schedule;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;

import java.io.IOException;

/**
 * <p>
 * A job listener wrapper for {@link DatabaseJob} objects. This listener wrapper
 * invokes methods on the database job listener
 * {@link DatabaseJobListener}.
 *
 * @param <T> the type returned by the database job if successful
 */
public class DatabaseJobListenerWrapper<T> implements JobListener {
	private DatabaseJobListener<T> dbJobListener;
	private Class<? extends DatabaseJob<T>> jobClass;

	/**
	 * Constructs a new database job listener wrapper.
	 *
	 * @param dbJobListener the database job listener to invoke
	 * @param jobClass the class containing the job type
	 */
	public DatabaseJobListenerWrapper(DatabaseJobListener<T> dbJobListener,
			Class<? extends DatabaseJob<T>> jobClass) {
		this.dbJobListener = dbJobListener;
		this.jobClass = jobClass;
	}

	@Override
	public void jobCompleted(Job job) {
		// Class.cast throws ClassCastException if the job is not an instance of jobClass.
		DatabaseJob<T> dbJob = jobClass.cast(job);
		if (dbJob.isSuccess())
			dbJobListener.onSuccess(dbJob, dbJob.getResult());
		else {
			// Any stored exception that is not an IOException is cast to DatabaseException, the
			// only other type DatabaseJob.run stores.
			if (dbJob.getException() instanceof IOException)
				dbJobListener.onIOException(dbJob,
						(IOException)dbJob.getException());
			else {
				dbJobListener.onDatabaseException(dbJob,
						(DatabaseException)dbJob.getException());
			}
		}
	}

	@Override
	public void jobCancelled(Job job) {
		DatabaseJob<T> dbJob = jobClass.cast(job);
		dbJobListener.onCancelled(dbJob);
	}
}
