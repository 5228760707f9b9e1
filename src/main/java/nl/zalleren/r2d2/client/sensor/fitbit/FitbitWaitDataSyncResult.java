/*
 * Lists outcome codes, from a complete sync through token, permission and link errors.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

public enum FitbitWaitDataSyncResult {
	COMPLETE, IN_PROGRESS, NO_TRACKER, INVALID_TOKEN, NO_PERMISSION, NO_LINK,
	ERROR
}
