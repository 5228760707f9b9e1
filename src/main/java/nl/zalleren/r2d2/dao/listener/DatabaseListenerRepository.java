/*
 * Holds one process-wide registry that maps each database name to a list of data-change listeners
 * and a separate list of action listeners. The lists are copy-on-write, so registering or removing
 * while another thread iterates does not fail. The getters hand out snapshot copies that later
 * changes do not affect.
 */
package nl.zalleren.r2d2.dao.listener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of database listeners and database action listeners per database
 * name. It is thread-safe.
 */
public class DatabaseListenerRepository {
	private static final DatabaseListenerRepository INSTANCE =
			new DatabaseListenerRepository();

	private final Map<String,List<DatabaseListener>> listeners =
			new HashMap<>();
	private final Map<String,List<DatabaseActionListener>> actionListeners =
			new HashMap<>();

	private DatabaseListenerRepository() {
	}

	public static DatabaseListenerRepository getInstance() {
		return INSTANCE;
	}

	public void addDatabaseListener(String database,
			DatabaseListener listener) {
		getList(listeners, database).add(listener);
	}

	public void removeDatabaseListener(String database,
			DatabaseListener listener) {
		getList(listeners, database).remove(listener);
	}

	public List<DatabaseListener> getDatabaseListeners(String database) {
		return new ArrayList<>(getList(listeners, database));
	}

	public void addDatabaseActionListener(String database,
			DatabaseActionListener listener) {
		getList(actionListeners, database).add(listener);
	}

	public void removeDatabaseActionListener(String database,
			DatabaseActionListener listener) {
		getList(actionListeners, database).remove(listener);
	}

	public List<DatabaseActionListener> getDatabaseActionListeners(
			String database) {
		return new ArrayList<>(getList(actionListeners, database));
	}

	/**
	 * Creates and stores an empty list for an unseen name, so removing from or reading an unknown
	 * database works on an empty list; the lock guards the plain HashMap.
	 */
	private <T> List<T> getList(Map<String,List<T>> map, String database) {
		synchronized (map) {
			List<T> list = map.get(database);
			if (list == null) {
				list = new CopyOnWriteArrayList<>();
				map.put(database, list);
			}
			return list;
		}
	}
}
