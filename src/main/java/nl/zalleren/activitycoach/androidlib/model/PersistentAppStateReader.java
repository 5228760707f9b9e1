/*
 * Loads a stored app state JSON document of any format version from 1 to 8 and turns it into the
 * current PersistentAppState. The static read and validate entry points read the whole stream into
 * a string, look at its version number, and pick one private reader subclass per version; that
 * reader then parses the same string again into its own versioned model. For versions 1 to 6,
 * reading logs in to the R2D2 server with the stored email and password to get a user ID and
 * token, and versions 1 to 4 can also rewrite linked sensors into the project's sample database
 * through convertSensorSpecsV2. Validation only parses, so it touches neither the network nor the
 * database.
 */
package nl.zalleren.activitycoach.androidlib.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.io.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV1;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV2;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV3;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV4;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV5;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV6;
import nl.zalleren.activitycoach.androidlib.model.compat.PersistentAppStateV7;
import nl.zalleren.activitycoach.androidlib.model.compat.SensorSpecsV1;
import nl.zalleren.activitycoach.androidlib.model.compat.SensorSpecsV2;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.TokenResult;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.compat.LinkedSensorV0;
import nl.zalleren.r2d2.client.model.compat.LinkedSensorV0Table;
import nl.zalleren.r2d2.client.model.compat.ProjectSensorV2;
import nl.zalleren.r2d2.client.model.compat.ProjectV0;
import nl.zalleren.r2d2.client.model.compat.ProjectV1;
import nl.zalleren.r2d2.client.project.BaseProject;
import nl.zalleren.r2d2.client.project.ProjectRepository;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;

/**
 * Reads the persistent app state file in all supported versions.
 */
public abstract class PersistentAppStateReader {
	/**
	 * Reads and upgrades the persistent app state file in the specified
	 * InputStream.
	 * 
	 * @param input the input stream
	 * @param connection the database connection
	 * @return the persistent app state
	 * @throws IOException when an I/O error occurs
	 * @throws R2D2Exception when an error occurs accessing R2D2
	 * @throws DatabaseException when an error occurs accessing the database
	 * @throws ParseException when the input can't be parsed or the app state
	 * structure is invalid
	 */
	public static PersistentAppState read(InputStream input,
			DatabaseConnection connection) throws R2D2Exception,
			DatabaseException, ParseException, IOException {
		// The whole stream is held in memory as one string because the JSON is parsed twice: once
		// to find the version and once by the chosen reader.
		String json = FileUtils.readFileString(input);
		PersistentAppStateReader reader = getPersistentAppStateReader(json);
		// The connection is only used by the readers for versions 1 to 4, which write linked
		// sensors to the sample database; the later readers ignore it.
		return reader.read(connection);
	}

	/**
	 * Validates the persistent app state file in the specified InputStream.
	 *
	 * @param input the input stream
	 * @throws IOException when an I/O error occurs
	 * @throws ParseException when the input can't be parsed or the app state
	 * structure is invalid
	 */
	public static void validate(InputStream input) throws ParseException,
			IOException {
		String json = FileUtils.readFileString(input);
		PersistentAppStateReader reader = getPersistentAppStateReader(json);
		// Validation stops after parsing into the versioned model, so it needs neither a server
		// login nor a database connection.
		reader.validate();
	}

	private static PersistentAppStateReader getPersistentAppStateReader(
			String json) throws ParseException, IOException {
		// The document is mapped onto VersionedDocument only to read its version; the matching
		// reader does the full parse later.
		ObjectMapper mapper = new ObjectMapper();
		// Malformed JSON surfaces from this call as one of Jackson's IOException subtypes rather
		// than as a ParseException, which is why the method also declares IOException.
		VersionedDocument doc = mapper.readValue(json,
				VersionedDocument.class);
		// Version 0 is checked separately from unknown versions so that it fails with its own
		// message instead of being reported as a future version.
		if (doc.getVersion() == 0) {
			throw new ParseException("Upgrade from app state version 0 no " +
					"longer supported");
		} else if (doc.getVersion() == 1) {
			return new PersistentAppStateV1Reader(json);
		} else if (doc.getVersion() == 2) {
			return new PersistentAppStateV2Reader(json);
		} else if (doc.getVersion() == 3) {
			return new PersistentAppStateV3Reader(json);
		} else if (doc.getVersion() == 4) {
			return new PersistentAppStateV4Reader(json);
		} else if (doc.getVersion() == 5) {
			return new PersistentAppStateV5Reader(json);
		} else if (doc.getVersion() == 6) {
			return new PersistentAppStateV6Reader(json);
		} else if (doc.getVersion() == 7) {
			return new PersistentAppStateV7Reader(json);
		} else if (doc.getVersion() == 8) {
			return new PersistentAppStateV8Reader(json);
		} else {
			// Any version above 8, and also any negative value, ends here; for example a document
			// with version 9 fails with "Found future app state version: 9".
			throw new ParseException("Found future app state version: " +
					doc.getVersion());
		}
	}

	/**
	 * Converts a list of sensor specs from the V2 structure to linked
	 * sensors and stores them in the sample database.
	 *
	 * @param oldSpecs the list of sensor specs in V2 format
	 * @param connection the database connection
	 * @param projectId the project code
	 * @param userEmail the user's email address
	 * @return the linked sensors
	 * @throws ParseException if the sensor specs can't be parsed or the new format is invalid
	 * @throws DatabaseException if a database error occurs
	 */
	private static List<LinkedSensor> convertSensorSpecsV2(
			Collection<SensorSpecsV2> oldSpecs, DatabaseConnection connection,
			String projectId, String userEmail) throws ParseException,
			DatabaseException {
		// The project definition decides both the table that is written and whether the older
		// table can be consulted for an earlier link time.
		BaseProject project = ProjectRepository.findProjectByCode(projectId);
		// Conversion needs linked_sensors_v1 as its write target; without it the upgrade fails
		// with a ParseException instead of silently dropping the sensors.
		if (!project.getSampleDatabaseTableNames().contains("linked_sensors_v1")) {
			throw new ParseException(String.format("Can't convert linked " +
					"sensors state because project \"%s\" doesn't have sample " +
					"table \"%s\"", project.getCode(), "linked_sensors_v1"));
		}
		// All reads and writes below go through this sample database, opened on the given
		// connection for the project's code.
		Database db = DatabaseLoader.initSampleDatabase(connection, project.getCode());
		// The time is taken once before the loop, so every sensor without a usable earlier link
		// record gets the same link time.
		DateTime utcTime = new DateTime();
		List<LinkedSensor> linked = new ArrayList<>();
		for (SensorSpecsV2 oldSpec : oldSpecs) {
			// When the project still has the older linked_sensors table, the record for this user
			// and product that the utcTime sort puts first is fetched to recover the original link
			// time; otherwise there is no earlier record.
			LinkedSensorV0 dbLinked =
					(project.getSampleDatabaseTableNames().contains("linked_sensors")) ?
					db.selectOne(new LinkedSensorV0Table(),
							new DatabaseCriteria.And(
									new DatabaseCriteria.Equal("user", userEmail),
									new DatabaseCriteria.Equal("sensor",
									oldSpec.getProduct().toString())),
							new DatabaseSort[] {
									new DatabaseSort("utcTime", false) }) :
					null;
			// An earlier record is used only if it is for the same product and still marked as
			// linked; otherwise it is discarded and the current time becomes the link time.
			if (dbLinked != null && (dbLinked.getSensor() != oldSpec.getProduct() ||
					!dbLinked.isLinked())) {
				dbLinked = null;
			}
			// The sensor UI registered for the product converts the V2 spec payload into the
			// current spec format, so each product in the input has to be known to the repository.
			BaseSensorUI sensor = SensorUIRepository.findSensor(oldSpec.getProduct());
			DateTime linkTime = (dbLinked != null ? dbLinked.toDateTime() : utcTime);
			LinkedSensor newLinked = new LinkedSensor(userEmail, linkTime);
			newLinked.setSensor(oldSpec.getProduct());
			newLinked.setSensorSpecs(
					sensor.convertSensorSpecsV2(oldSpec.getSpecs()));
			newLinked.setLinked(true);
			// Existing rows for this user and sensor are deleted before the insert, so running the
			// upgrade again leaves one row per sensor rather than duplicates.
			db.delete("linked_sensors_v1", new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", userEmail),
					new DatabaseCriteria.Equal("sensor",
							newLinked.getSensor().toString())));
			db.insert("linked_sensors_v1", newLinked);
			// The returned list holds the same objects that were inserted, in the iteration order
			// of the input collection; an empty input gives an empty list and no writes.
			linked.add(newLinked);
		}
		return linked;
	}

	/**
	 * Reads and upgrades the persistent app state file.
	 * 
	 * @param connection the database connection
	 * @return the persistent app state
	 * @throws R2D2Exception when an error occurs accessing R2D2
	 * @throws ParseException when the input can't be parsed or the app state
	 * structure is invalid
	 * @throws DatabaseException when an error occurs accessing the database
	 */
	public abstract PersistentAppState read(DatabaseConnection connection)
			throws R2D2Exception, DatabaseException, ParseException;

	/**
	 * Validates the persistent app state file.
	 * 
	 * @throws IOException when an I/O error occurs
	 * @throws ParseException when the file is invalid
	 */
	public abstract void validate() throws IOException, ParseException;

	/**
	 * Indicates an error accessing R2D2.
	 */
	public static class R2D2Exception extends Exception {
		/**
		 * The underlying client, HTTP, parse or I/O exception is kept as the cause, so callers can
		 * see why the login or profile lookup failed.
		 */
		public R2D2Exception(String message, Exception cause) {
			super(message, cause);
		}
	}

	/**
	 * Upgrades the oldest supported format, which holds the user's password and V1 sensor specs in
	 * a string-keyed map; reading it needs a server login and, when a project is present, database
	 * writes.
	 */
	private static class PersistentAppStateV1Reader
			extends PersistentAppStateReader {
		/**
		 * The raw document text, kept so that both read and validate can parse it when called.
		 */
		private String json;

		public PersistentAppStateV1Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV1 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());

			// The server address comes from the app-wide configuration instance.
			MobileAppConfig config = MobileAppConfig.getInstance();
			R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());

			// Get authentication token for the user
			TokenResult result;
			try {
				// The new state gets its user ID and token from a fresh login with the stored
				// email and password.
				result = client.login(old.getEmail(), old.getPassword(), null,
						false, false);
			} catch (R2D2ClientException | HttpClientException |
					ParseException | IOException e) {
				// Any failure of the login is wrapped into R2D2Exception, so the upgrade fails as
				// a whole when the server can't be reached or rejects the credentials.
				throw new R2D2Exception("Failed to get authentication token " +
						"for app state v1: " + e.getMessage(), e);
			} finally {
				// Closing in finally releases the client on both success and failure.
				client.close();
			}
			// The compiler accepts result as assigned here because every catch branch throws.
			newState.setUserid(result.getUser());
			newState.setToken(result.getToken());
			// The email is lowercased before it is used below, so the project conversion and the
			// sample database rows all see the same form.
			newState.setEmail(old.getEmail().toLowerCase());

			// Convert project
			ProjectV0 oldProject = old.getProject();
			if (oldProject != null) {
				newState.setProject(oldProject.toProject(newState.getEmail()));
			}

			// Convert linked sensor specs
			Project project = newState.getProject();
			// Without a project there is no sample database to write to, so linked sensors are
			// left unset.
			if (project != null) {
				BaseProject r2d2Project =
						ProjectRepository.findProjectByCode(project.getCode());
				Map<String, SensorSpecsV1> oldSpecs =
						old.getLinkedSensorSpecs();
				List<SensorSpecsV2> convertedSpecs = new ArrayList<>();
				// Each V1 spec becomes a V2 spec whose project sensor has that one product as its
				// only candidate, so the shared V2 conversion can handle it; a map with two
				// entries yields two V2 specs and two linked sensor rows.
				for (SensorSpecsV1 v1Spec : oldSpecs.values()) {
					ProjectSensorV2 sensor = new ProjectSensorV2();
					sensor.addCandidateProduct(v1Spec.getProduct());
					convertedSpecs.add(new SensorSpecsV2(sensor,
							v1Spec.getProduct(), v1Spec.getSpecs()));
				}
				newState.setLinkedSensors(convertSensorSpecsV2(convertedSpecs,
						connection, r2d2Project.getCode(), newState.getEmail()));
			}

			// Only the plain log sync fields exist in this version; the zip log sync fields are
			// not set here.
			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		/**
		 * Jackson's JsonParseException and JsonMappingException both extend IOException, so they
		 * are caught first to give a specific message, and the last branch takes any other I/O
		 * error.
		 */
		private PersistentAppStateV1 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV1.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v1 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v1 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v1 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Upgrades version 2, which already stores sensor specs in V2 form and adds zip log sync
	 * positions; it still needs a server login.
	 */
	private static class PersistentAppStateV2Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV2Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV2 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());

			MobileAppConfig config = MobileAppConfig.getInstance();
			R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());

			// Get authentication token for the user
			TokenResult result = null;
			try {
				result = client.login(old.getEmail(), old.getPassword(), null,
						false, false);
			} catch (R2D2ClientException | HttpClientException |
					ParseException | IOException e) {
				throw new R2D2Exception("Failed to get authentication token " +
						"for app state v2: " + e.getMessage(), e);
			} finally {
				client.close();
			}
			newState.setUserid(result.getUser());
			newState.setToken(result.getToken());
			newState.setEmail(old.getEmail().toLowerCase());

			// Convert project and linked sensor specs
			ProjectV0 oldProject = old.getProject();
			if (oldProject != null) {
				// The V0 project is converted with the lowercased email, and its code then selects
				// the sample database for the linked sensors.
				Project newProject = oldProject.toProject(newState.getEmail());
				newState.setProject(newProject);
				// Sensor conversion only runs when a project exists; a version 2 state without a
				// project ends up with no linked sensors.
				newState.setLinkedSensors(convertSensorSpecsV2(
						old.getLinkedSensorSpecs().values(), connection,
						newProject.getCode(), newState.getEmail()));
			}

			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			newState.setLastSyncZipLogFileDate(old.getLastSyncZipLogFileDate());
			newState.setLastSyncZipLogFilePosition(old.getLastSyncZipLogFilePosition());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		private PersistentAppStateV2 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV2.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v2 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v2 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v2 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Upgrades version 3, whose project is a V1 project that converts without the user's email;
	 * the rest follows the version 2 path.
	 */
	private static class PersistentAppStateV3Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV3Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV3 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());

			MobileAppConfig config = MobileAppConfig.getInstance();
			R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());

			// Get authentication token for the user
			TokenResult result;
			try {
				result = client.login(old.getEmail(), old.getPassword(), null,
						false, false);
			} catch (R2D2ClientException | HttpClientException |
					ParseException | IOException e) {
				throw new R2D2Exception("Failed to get authentication token " +
						"for app state v3: " + e.getMessage(), e);
			} finally {
				client.close();
			}
			newState.setUserid(result.getUser());
			newState.setToken(result.getToken());
			newState.setEmail(old.getEmail().toLowerCase());

			// Convert project and linked sensor specs
			ProjectV1 oldProject = old.getProject();
			if (oldProject != null) {
				Project newProject = oldProject.toProject();
				newState.setProject(newProject);
				newState.setLinkedSensors(convertSensorSpecsV2(
						old.getLinkedSensorSpecs().values(), connection,
						newProject.getCode(), newState.getEmail()));
			}

			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			newState.setLastSyncZipLogFileDate(old.getLastSyncZipLogFileDate());
			newState.setLastSyncZipLogFilePosition(old.getLastSyncZipLogFilePosition());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		private PersistentAppStateV3 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV3.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v3 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v3 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v3 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Upgrades version 4, which already stores the current project model and a list of user
	 * profiles; each profile is fetched again from the server during the upgrade.
	 */
	private static class PersistentAppStateV4Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV4Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV4 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());

			MobileAppConfig config = MobileAppConfig.getInstance();
			R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());

			// Get authentication token and user profiles
			List<User> newUserProfiles = new ArrayList<>();
			TokenResult result;
			try {
				result = client.login(old.getEmail(), old.getPassword(), null,
						false, false);
				// Profiles are fetched by email inside the same try block as the login, so a
				// failed lookup for any one profile aborts the whole upgrade with the token error
				// message; with three stored profiles this makes one login call and three lookups.
				for (User userProfile : old.getUserProfiles()) {
					newUserProfiles.add(client.getUserByEmail(
							userProfile.getEmail()));
				}
			} catch (R2D2ClientException | HttpClientException |
					ParseException | IOException e) {
				throw new R2D2Exception("Failed to get authentication token " +
						"for app state v4: " + e.getMessage(), e);
			} finally {
				client.close();
			}
			newState.setUserid(result.getUser());
			newState.setToken(result.getToken());
			newState.setEmail(old.getEmail().toLowerCase());
			// The flag is copied from the old state rather than derived from the login that just
			// succeeded.
			newState.setCredentialsInvalid(old.isCredentialsInvalid());
			newState.setUserProfiles(newUserProfiles);

			// Convert project and linked sensor specs
			newState.setProject(old.getProject());
			// Linked sensor conversion still writes to the sample database here, keyed by the code
			// of the stored project.
			if (newState.getProject() != null) {
				newState.setLinkedSensors(convertSensorSpecsV2(
						old.getLinkedSensorSpecs().values(), connection,
						newState.getProject().getCode(), newState.getEmail()));
			}

			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			newState.setLastSyncZipLogFileDate(old.getLastSyncZipLogFileDate());
			newState.setLastSyncZipLogFilePosition(old.getLastSyncZipLogFilePosition());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		private PersistentAppStateV4 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV4.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v4 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v4 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v4 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Upgrades version 5, which already stores linked sensors in the current model, so no database
	 * work is done and the connection goes unused; a login is still made to obtain a token.
	 */
	private static class PersistentAppStateV5Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV5Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV5 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());

			MobileAppConfig config = MobileAppConfig.getInstance();
			R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());

			// Get authentication token and user profiles
			List<User> newUserProfiles = new ArrayList<>();
			TokenResult result;
			try {
				result = client.login(old.getEmail(), old.getPassword(), null,
						false, false);
				for (User userProfile : old.getUserProfiles()) {
					newUserProfiles.add(client.getUserByEmail(
							userProfile.getEmail()));
				}
			} catch (R2D2ClientException | HttpClientException |
					ParseException | IOException e) {
				throw new R2D2Exception("Failed to get authentication token " +
						"for app state v5: " + e.getMessage(), e);
			} finally {
				client.close();
			}
			newState.setUserid(result.getUser());
			newState.setToken(result.getToken());
			newState.setEmail(old.getEmail().toLowerCase());
			newState.setCredentialsInvalid(old.isCredentialsInvalid());
			newState.setUserProfiles(newUserProfiles);

			newState.setProject(old.getProject());
			List<LinkedSensor> linkedSensors = new ArrayList<>();
			// The map of linked sensors is flattened into a list of its values in the map's key
			// iteration order; the keys themselves are dropped.
			for (String sensor : old.getLinkedSensors().keySet()) {
				linkedSensors.add(old.getLinkedSensors().get(sensor));
			}
			newState.setLinkedSensors(linkedSensors);

			// From this version on, the Fitbit link request code is carried over.
			newState.setFitbitLinkRequestCode(old.getFitbitLinkRequestCode());
			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			newState.setLastSyncZipLogFileDate(old.getLastSyncZipLogFileDate());
			newState.setLastSyncZipLogFilePosition(old.getLastSyncZipLogFilePosition());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		private PersistentAppStateV5 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV5.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v5 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v5 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v5 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Upgrades version 6, which adds a research code, scheduled notifications and tasks, a Nokia
	 * link request code and a project state to what version 5 carries.
	 */
	private static class PersistentAppStateV6Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV6Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV6 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());

			MobileAppConfig config = MobileAppConfig.getInstance();
			R2D2Client client = new R2D2Client(config.getR2D2BaseUrl());

			// Get authentication token and user profiles
			List<User> newUserProfiles = new ArrayList<>();
			TokenResult result;
			try {
				result = client.login(old.getEmail(), old.getPassword(), null,
						false, false);
				for (User userProfile : old.getUserProfiles()) {
					newUserProfiles.add(client.getUserByEmail(
							userProfile.getEmail()));
				}
			} catch (R2D2ClientException | HttpClientException |
					ParseException | IOException e) {
				throw new R2D2Exception("Failed to get authentication token " +
						"for app state v6: " + e.getMessage(), e);
			} finally {
				client.close();
			}
			newState.setUserid(result.getUser());
			newState.setToken(result.getToken());
			newState.setEmail(old.getEmail().toLowerCase());
			newState.setCredentialsInvalid(old.isCredentialsInvalid());
			newState.setUserProfiles(newUserProfiles);

			newState.setProject(old.getProject());
			newState.setResearchCode(old.getResearchCode());
			List<LinkedSensor> linkedSensors = new ArrayList<>();
			for (String sensor : old.getLinkedSensors().keySet()) {
				linkedSensors.add(old.getLinkedSensors().get(sensor));
			}
			newState.setLinkedSensors(linkedSensors);
			// Scheduled notifications and tasks are handed over as the objects the parser
			// produced, without conversion.
			newState.setScheduledNotifications(old.getScheduledNotifications());
			newState.setScheduledTasks(old.getScheduledTasks());

			newState.setFitbitLinkRequestCode(old.getFitbitLinkRequestCode());
			newState.setNokiaLinkRequestCode(old.getNokiaLinkRequestCode());
			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			newState.setLastSyncZipLogFileDate(old.getLastSyncZipLogFileDate());
			newState.setLastSyncZipLogFilePosition(old.getLastSyncZipLogFilePosition());
			newState.setProjectState(old.getProjectState());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		private PersistentAppStateV6 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV6.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v6 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v6 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v6 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Upgrades version 7, which already holds a user ID and token, so unlike the earlier readers
	 * it makes no server call and touches no database.
	 */
	private static class PersistentAppStateV7Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV7Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			PersistentAppStateV7 old = parseJson();
			PersistentAppState newState = new PersistentAppState();
			newState.setDeviceId(old.getDeviceId());
			newState.setUserid(old.getUserid());
			newState.setToken(old.getToken());
			// The email is copied as stored, without the lowercasing that the older readers apply.
			newState.setEmail(old.getEmail());
			newState.setCredentialsInvalid(old.isCredentialsInvalid());
			newState.setUserProfiles(old.getUserProfiles());

			newState.setProject(old.getProject());
			newState.setResearchCode(old.getResearchCode());
			List<LinkedSensor> linkedSensors = new ArrayList<>();
			for (String sensor : old.getLinkedSensors().keySet()) {
				linkedSensors.add(old.getLinkedSensors().get(sensor));
			}
			newState.setLinkedSensors(linkedSensors);
			newState.setScheduledNotifications(old.getScheduledNotifications());
			newState.setScheduledTasks(old.getScheduledTasks());

			newState.setFitbitLinkRequestCode(old.getFitbitLinkRequestCode());
			newState.setNokiaLinkRequestCode(old.getNokiaLinkRequestCode());
			newState.setInitialProjectSync(old.isInitialProjectSync());
			newState.setLastSyncLogFileDate(old.getLastSyncLogFileDate());
			newState.setLastSyncLogFilePosition(old.getLastSyncLogFilePosition());
			newState.setLastSyncZipLogFileDate(old.getLastSyncZipLogFileDate());
			newState.setLastSyncZipLogFilePosition(old.getLastSyncZipLogFilePosition());
			newState.setProjectState(old.getProjectState());
			return newState;
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		private PersistentAppStateV7 parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppStateV7.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v7 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v7 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app " +
						"state v7 file: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Handles the current format, which Jackson maps straight onto PersistentAppState with no
	 * conversion.
	 */
	private static class PersistentAppStateV8Reader
			extends PersistentAppStateReader {
		private String json;

		public PersistentAppStateV8Reader(String json) {
			this.json = json;
		}

		@Override
		public PersistentAppState read(DatabaseConnection connection)
				throws R2D2Exception, DatabaseException, ParseException {
			// Nothing is converted here; a document with a higher version never reaches this
			// reader, since the dispatcher rejects versions above 8.
			return parseJson();
		}

		@Override
		public void validate() throws IOException, ParseException {
			parseJson();
		}

		/**
		 * Unlike the older readers, the parse target is the live model class, so changes to
		 * PersistentAppState's JSON mapping change which version 8 files are accepted.
		 */
		private PersistentAppState parseJson() throws ParseException {
			ObjectMapper mapper = new ObjectMapper();
			try {
				return mapper.readValue(json, PersistentAppState.class);
			} catch (JsonParseException e) {
				throw new ParseException("Invalid JSON in app state v8 file: " +
						e.getMessage(), e);
			} catch (JsonMappingException e) {
				throw new ParseException("Can't parse JSON in app state v8 " +
						"file: " + e.getMessage(), e);
			} catch (IOException e) {
				throw new ParseException("Can't read JSON string in app state" +
						" v8 file: " + e.getMessage(), e);
			}
		}
	}
}
