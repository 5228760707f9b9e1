/*
 * Holds the intent action string for Freestyle Libre read errors.
 */
package nl.zalleren.activitycoach.zgtdiameter;

public class ZGTDiameterConstants {
	public static final String ACTION_READ_FREESTYLE_LIBRE_ERROR =
			"nl.zalleren.activitycoach.zgtdiameter.READ_FREESTYLE_LIBRE_ERROR";
}
