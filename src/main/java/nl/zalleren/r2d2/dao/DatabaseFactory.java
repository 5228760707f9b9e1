package nl.zalleren.r2d2.dao;

import java.io.IOException;

/**
 * Factory of database connections. The application registers an instance as
 * component DatabaseFactory.class.
 */
public abstract class DatabaseFactory {
	private boolean syncEnabled = false;
	private boolean saveSyncedRemoteActions = true;

	/**
	 * Opens a new connection with the sync options of this factory.
	 *
	 * @return the connection
	 * @throws IOException if the connection can't be opened
	 */
	public DatabaseConnection connect() throws IOException {
		DatabaseConnection conn = doConnect();
		conn.setSyncEnabled(syncEnabled);
		conn.setSaveSyncedRemoteActions(saveSyncedRemoteActions);
		return conn;
	}

	protected abstract DatabaseConnection doConnect() throws IOException;

	public boolean isSyncEnabled() {
		return syncEnabled;
	}

	/**
	 * Sets whether databases record database actions for synchronisation.
	 */
	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	public boolean isSaveSyncedRemoteActions() {
		return saveSyncedRemoteActions;
	}

	/**
	 * Sets whether actions received from the server are recorded as well
	 * when they are applied. If false, they are not sent back to the server.
	 */
	public void setSaveSyncedRemoteActions(boolean saveSyncedRemoteActions) {
		this.saveSyncedRemoteActions = saveSyncedRemoteActions;
	}
}
