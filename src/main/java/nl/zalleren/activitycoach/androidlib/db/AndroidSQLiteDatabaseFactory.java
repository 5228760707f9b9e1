package nl.zalleren.activitycoach.androidlib.db;

import android.content.Context;

import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseFactory;

/**
 * Database factory that opens connections to the SQLite databases of the
 * app. Set the context before connecting.
 */
public class AndroidSQLiteDatabaseFactory extends DatabaseFactory {
	private Context context;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	protected DatabaseConnection doConnect() {
		return new AndroidSQLiteDatabaseConnection(context);
	}
}
