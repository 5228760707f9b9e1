package nl.zalleren.activitycoach.androidlib;

/**
 * The source of loaded data. The order matters: callers compare the ordinals, and data from a
 * source with a higher ordinal replaces data from a source with a lower ordinal.
 */
public enum DataSourceType {
	/**
	 * The data is computed directly without a database.
	 */
	DIRECT,

	/**
	 * The data is read from the local database.
	 */
	LOCAL_DB,

	/**
	 * The data is read from the remote database at the server.
	 */
	REMOTE_DB
}
