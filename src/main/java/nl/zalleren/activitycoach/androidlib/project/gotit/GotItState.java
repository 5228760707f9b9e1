/*
 * Holds the persistent-property key for the Fitbit link request code.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

public class GotItState {
	public static final String KEY_FITBIT_REQUEST_CODE = "fitbitRequestCode";
}
