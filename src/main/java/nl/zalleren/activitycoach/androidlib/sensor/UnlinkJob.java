package nl.zalleren.activitycoach.androidlib.sensor;

import eu.woolplatform.utils.schedule.Job;

/**
 * A {@link Job} which unlinks a sensor at the backend. This interface contains
 * methods to deliver the unlink results.
 */
public interface UnlinkJob extends Job {
	/**
	 * Returns whether the unlink job ran successfully.
	 * 
	 * @return true if the unlink job ran successfully, or false if it failed
	 * or has not yet finished
	 */
	boolean isSuccess();

	/**
	 * Returns an error message in the current language if the unlink job
	 * failed, or <code>null</code> if it didn't fail.
	 * 
	 * @return an error message, or <code>null</code>
	 */
	String getErrorMessage();
}
