/*
 * Checked exception for a failure in project initialisation, with a message and an optional cause.
 */
package nl.zalleren.activitycoach.androidlib;

public class ProjectInitException extends Exception {
	public ProjectInitException(String message) {
		super(message);
	}

	public ProjectInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
