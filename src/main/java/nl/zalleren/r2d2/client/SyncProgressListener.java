package nl.zalleren.r2d2.client;

/**
 * Listens to the sync progress.
 */
public interface SyncProgressListener {
	/**
	 * Updates the sync progress.
	 *
	 * @param current the current number of synced records (objects or samples)
	 * @param total the total number of records to sync
	 */
	public void syncUpdate(int current, int total);
}
