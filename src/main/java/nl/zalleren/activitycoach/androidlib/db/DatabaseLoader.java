package nl.zalleren.activitycoach.androidlib.db;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.r2d2.client.project.ProjectRepository;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseFactory;

/**
 * Opens database connections and initializes the databases if needed.
 */
public class DatabaseLoader {
	public static final String R2D2_OBJECT_DB_NAME = "r2d2objects";
	public static final String R2D2_SAMPLE_DB_NAME = "r2d2samples";

	/**
	 * Guards both state fields. Every read and write of them happens while holding this lock.
	 */
	private static final Object LOCK = new Object();
	private static DatabaseInitialization sampleDbInitialized =
			DatabaseInitialization.UNINITIALIZED;
	private static DatabaseInitialization objectDbInitialized =
			DatabaseInitialization.UNINITIALIZED;

	/**
	 * NO_DATABASE caches that the project has no tables, so the project lookup is skipped on later
	 * calls.
	 */
	private enum DatabaseInitialization {
		UNINITIALIZED, NO_DATABASE, INITIALIZED
	}

	/**
	 * Opens a database connection using the registered database factory.
	 *
	 * @return the opened database connection
	 * @throws IOException if the database connection could not be initialized
	 */
	public static DatabaseConnection openConnection() throws IOException {
		DatabaseFactory dbFactory = AppComponents.get(DatabaseFactory.class);
		return dbFactory.connect();
	}

	/**
	 * Initializes the object database. If the object database is already
	 * initialized, this method returns it. Otherwise the object database is
	 * initialized with the object database tables of the project.
	 *
	 * @param dbConn the database connection
	 * @param projectCode the project code
	 * @return the object database, or null if the project has no object
	 * database tables
	 * @throws DatabaseException if the database could not be initialized
	 */
	public static Database initObjectDatabase(DatabaseConnection dbConn,
			String projectCode) throws DatabaseException {
		synchronized (LOCK) {
			// The cached state is shared across the whole process, not kept per connection or
			// project code. Once it is set, a call with a different projectCode gets the earlier
			// outcome.
			if (objectDbInitialized == DatabaseInitialization.INITIALIZED) {
				return dbConn.getDatabase(R2D2_OBJECT_DB_NAME);
			} else if (objectDbInitialized ==
					DatabaseInitialization.NO_DATABASE) {
				return null;
			}
			List tables = ProjectRepository
					.findProjectByCode(projectCode)
					.getObjectDatabaseTables();
			if (tables == null || tables.isEmpty()) {
				objectDbInitialized = DatabaseInitialization.NO_DATABASE;
				return null;
			}
			Database database = dbConn.initDatabase(R2D2_OBJECT_DB_NAME,
					tables, true);
			// The state is set only after initDatabase() returns. If it throws, the state stays
			// UNINITIALIZED and the next call tries again.
			objectDbInitialized = DatabaseInitialization.INITIALIZED;
			return database;
		}
	}

	/**
	 * Initializes the sample database. If the sample database is already
	 * initialized, this method returns it. Otherwise the sample database is
	 * initialized with the sample database tables of the project.
	 *
	 * @param dbConn the database connection
	 * @param projectCode the project code
	 * @return the sample database, or null if the project has no sample
	 * database tables
	 * @throws DatabaseException if the database could not be initialized
	 */
	public static Database initSampleDatabase(DatabaseConnection dbConn,
			String projectCode) throws DatabaseException {
		synchronized (LOCK) {
			if (sampleDbInitialized == DatabaseInitialization.INITIALIZED) {
				return dbConn.getDatabase(R2D2_SAMPLE_DB_NAME);
			} else if (sampleDbInitialized ==
					DatabaseInitialization.NO_DATABASE) {
				return null;
			}
			List tables = ProjectRepository
					.findProjectByCode(projectCode)
					.getSampleDatabaseTables();
			if (tables == null || tables.isEmpty()) {
				sampleDbInitialized = DatabaseInitialization.NO_DATABASE;
				return null;
			}
			Database database = dbConn.initDatabase(R2D2_SAMPLE_DB_NAME,
					tables, true);
			sampleDbInitialized = DatabaseInitialization.INITIALIZED;
			return database;
		}
	}

	/**
	 * Drops the sample database. Subsequent calls to
	 * {@link #initSampleDatabase(DatabaseConnection,String)} will initialize
	 * the sample database again.
	 *
	 * @param dbConn the database connection
	 * @throws DatabaseException if the database could not be dropped
	 */
	public static void dropProjectSampleDatabase(DatabaseConnection dbConn)
			throws DatabaseException {
		synchronized (LOCK) {
			DatabaseInitialization wasInitialized = sampleDbInitialized;
			// The state is reset before the drop, so the next init runs again even if
			// dropDatabase() throws. NO_DATABASE skips the drop because nothing was created.
			// UNINITIALIZED still drops, since that state says nothing about what exists in
			// storage.
			sampleDbInitialized = DatabaseInitialization.UNINITIALIZED;
			if (wasInitialized != DatabaseInitialization.NO_DATABASE) {
				dbConn.dropDatabase(R2D2_SAMPLE_DB_NAME);
			}
		}
	}

	/**
	 * Drops the object database. Subsequent calls to
	 * {@link #initObjectDatabase(DatabaseConnection,String)} will initialize
	 * the object database again.
	 *
	 * @param dbConn the database connection
	 * @throws DatabaseException if the database could not be dropped
	 */
	public static void dropProjectObjectDatabase(DatabaseConnection dbConn)
			throws DatabaseException {
		synchronized (LOCK) {
			DatabaseInitialization wasInitialized = objectDbInitialized;
			// The reset happens before the drop here too, with the same rules as
			// dropProjectSampleDatabase().
			objectDbInitialized = DatabaseInitialization.UNINITIALIZED;
			if (wasInitialized != DatabaseInitialization.NO_DATABASE) {
				dbConn.dropDatabase(R2D2_OBJECT_DB_NAME);
			}
		}
	}
}
