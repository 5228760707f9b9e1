package nl.zalleren.r2d2.dao.listener;

/**
 * Listener for the data changes in a database. It is called on the thread
 * that made the change.
 */
public interface DatabaseListener {
	void onDatabaseEvent(DatabaseEvent event);
}
