package nl.zalleren.r2d2.dao.listener;

import java.util.List;

import nl.zalleren.r2d2.dao.DatabaseAction;

/**
 * Listener that is called after a database recorded actions for
 * synchronisation. It is called on the thread that made the change.
 */
public interface DatabaseActionListener {
	void onAddDatabaseActions(String user, String table,
			List<DatabaseAction> actions);
}
