package nl.zalleren.r2d2.client.sensor.nokia;

/**
 * Outcome of waiting for a data sync; only COMPLETE and IN_PROGRESS are not failures.
 */
public enum NokiaWaitDataSyncResult {
	/**
	 * The data sync has completed.
	 */
	COMPLETE,
	
	/**
	 * The data sync is still in progress.
	 */
	IN_PROGRESS,
	
	/**
	 * Invalid access token or refresh token.
	 */
	INVALID_TOKEN,
	
	/**
	 * No permission to access the service account data.
	 */
	NO_PERMISSION,
	
	/**
	 * The Nokia service account is not linked.
	 */
	NO_LINK,
	
	/**
	 * An error occurred during the data sync.
	 */
	ERROR
}
