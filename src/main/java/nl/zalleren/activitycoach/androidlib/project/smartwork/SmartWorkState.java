/*
 * Key names for persistent SmartWork project properties.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

public class SmartWorkState {
	public static final String KEY_START_SHOWN = "startShown";

	public static final String KEY_FITBIT_REQUEST_CODE = "fitbitRequestCode";
}
