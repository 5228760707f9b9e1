package nl.zalleren.activitycoach.androidlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens an SQLite database of the app. The Android version is always 1:
 * the schema versions are kept per table by the Database.
 */
public class AndroidSQLiteOpenHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public AndroidSQLiteOpenHelper(Context context, String name) {
		super(context, name, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
