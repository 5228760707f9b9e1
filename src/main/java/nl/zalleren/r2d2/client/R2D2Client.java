package nl.zalleren.r2d2.client;

/*
 * HTTP contract with the R2D2 server (r2d2.md section 3), points that section leaves open:
 * - Every URL is {baseUrl}/v6.0.3{path}. Path segments (project, table, record ID, app) are
 *   URL-encoded. Authenticated requests carry the header set with setAuthToken (always
 *   "X-Auth-Token: <token>"); login, loginUsername, signup and requestResetPassword carry none.
 * - Query parameters with a null value are left out: "user" absent = the authenticated user.
 *   "type" is "objects" for object tables (trailing boolean true) and "samples" otherwise.
 * - An error response has status >= 400 and an HttpError body {"code", "message",
 *   "fieldErrors"} with no other properties (the client parses it strictly). Bodies of
 *   successful requests without a result are ignored (204 or anything else).
 * - login/loginUsername/signup send "tokenExpiration" as a number of minutes, or the string
 *   "never" when the caller passes null.
 * - GET project/list returns [{"code", "syncUser", "syncGroup"}]; syncUser is the user ID whose
 *   project data the app syncs (for a patient the authenticated user itself). Other properties
 *   are ignored.
 * - Access rules: restrictions are {"module", "accessMode", "start", "end"} with accessMode
 *   written by AccessMode ("r", "w" or "rw") and dates "yyyy-MM-dd" or null.
 * - Records are JSON objects made with DatabaseObjectMapper.objectToMap(record, true): "id",
 *   every @DatabaseField column (user, localTime, utcTime, timezone, ...), booleans as JSON
 *   booleans. Reading accepts numbers for booleans too.
 * - Time ranges of GET table/{t}, table/{t}/first and table/{t}/last: "start" inclusive, "end"
 *   exclusive, either may be absent. The format tells the column: "yyyy-MM-dd" (LocalDate) and
 *   "yyyy-MM-dd'T'HH:mm:ss.SSS" (LocalDateTime) compare with localTime (a date means its
 *   start, 00:00:00.000); ISO date-time with offset "yyyy-MM-dd'T'HH:mm:ss.SSS+01:00"
 *   (DateTime) compares with utcTime as epoch ms. Lists are sorted by utcTime ascending
 *   (localTime for records without utcTime); first/last are the first/last of that order.
 * - "No record" / "no link": first, last, sensor links answer 200 with JSON null; GET of one
 *   record and GET fitbit/link may also answer 404, which the client turns into null.
 * - table/{t}/filter/get body: {"criteria": DatabaseCriteria JSON as the dao classes write it
 *   (Jackson, "op": "equal|notEqual|greaterEqual|lessThan|and|or", "column", "value",
 *   "criteria": [...]) or null, "sort": [{"column", "ascending"}] or null = utcTime ascending,
 *   "limit": n (0 = all)}. getLastRecord with criteria sends the reversed sort (default utcTime
 *   descending) with limit 1. table/{t}/filter/delete body: {"criteria"}.
 * - writeRecord answers {"id": "..."} and writeRecords ["id", ...] in the order sent; the
 *   client sets these IDs on the objects. updateRecord sends user = the record's "user".
 * - sensor/fitbit/wait-data-sync answers a JSON string, one of the FitbitWaitDataSyncResult names.
 * - log/mobile/{app}: {app} is the MobileApp constant name, e.g. ZGTDIAMETER.
 * - Sync: see the comment above syncWrite.
 */

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import nl.zalleren.r2d2.client.exception.HttpError;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LoginUsernameResult;
import nl.zalleren.r2d2.client.model.MobileApp;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRestriction;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRule;
import nl.zalleren.r2d2.client.model.Role;
import nl.zalleren.r2d2.client.model.TokenResult;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.project.bionic.BionicProjectLink;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitWaitDataSyncResult;
import nl.zalleren.r2d2.client.sensor.nokia.NokiaLinkDetails;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseAction;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseObject;
import nl.zalleren.r2d2.dao.DatabaseObjectMapper;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.sync.DatabaseSynchronizer;
import nl.zalleren.r2d2.dao.sync.SyncProgress;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Client of the R2D2 server. Set the authentication token with
 * setAuthToken() before calling methods other than login, loginUsername,
 * signup and requestResetPassword; after a successful login, loginUsername
 * or signup the client uses the token it received. Call close() when the client is no longer
 * needed. close() can also be called from another thread to abort requests
 * that are running.
 *
 * <p>Server methods throw R2D2ClientException if the server returns an
 * error response with an HttpError body, HttpClientException for other HTTP
 * errors, ParseException if the response can't be parsed and IOException if
 * a communication error occurs.</p>
 */
public class R2D2Client {
	public static final String API_VERSION = "6.0.3";

	private static final String LOCAL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	private String baseUrl;
	private String authHeader = null;
	private String authToken = null;

	private final Object lock = new Object();
	private boolean closed = false;
	private List<HttpClient> httpClients = new ArrayList<>();

	/**
	 * Constructs a new client.
	 *
	 * @param baseUrl the base URL of the R2D2 server, without the API version
	 */
	public R2D2Client(String baseUrl) {
		while (baseUrl.endsWith("/")) {
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		}
		this.baseUrl = baseUrl;
	}

	/**
	 * Sets the authentication token that is sent with every request.
	 *
	 * @param header the HTTP header name (X-Auth-Token)
	 * @param token the token
	 */
	public void setAuthToken(String header, String token) {
		synchronized (lock) {
			this.authHeader = header;
			this.authToken = token;
		}
	}

	/**
	 * Returns the authentication token that was set with setAuthToken(), or
	 * null.
	 *
	 * @return the authentication token or null
	 */
	public String getAuthToken() {
		synchronized (lock) {
			return authToken;
		}
	}

	/**
	 * Creates an HTTP client for the specified URL and registers it, so that
	 * close() can abort it. If "refToken" is null, the request is not
	 * authenticated. Otherwise it is sent in the authentication header of
	 * this client (X-Auth-Token), or with "useBasic" as HTTP Basic
	 * authentication, where "refToken" holds "username:password". Release the
	 * HTTP client with closeHttpClient().
	 *
	 * @param url the URL
	 * @param refToken the token or credentials, or null
	 * @param useBasic true for HTTP Basic authentication
	 * @return the HTTP client
	 */
	public HttpClient getHttpClientForUrl(String url, String refToken,
			boolean useBasic) {
		HttpClient client = new HttpClient(url);
		if (refToken != null) {
			if (useBasic) {
				client.addHeader("Authorization", "Basic " +
						Base64.getEncoder().encodeToString(refToken.getBytes(
						StandardCharsets.UTF_8)));
			} else {
				String header;
				synchronized (lock) {
					header = authHeader == null ? "X-Auth-Token" : authHeader;
				}
				client.addHeader(header, refToken);
			}
		}
		synchronized (lock) {
			if (closed) {
				// A closed client makes every new request fail with an IOException.
				client.close();
			} else {
				httpClients.add(client);
			}
		}
		return client;
	}

	/**
	 * Closes and unregisters an HTTP client that was obtained from
	 * getHttpClientForUrl().
	 *
	 * @param client the HTTP client
	 */
	public void closeHttpClient(HttpClient client) {
		synchronized (lock) {
			httpClients.remove(client);
		}
		client.close();
	}

	/**
	 * Closes this client. Requests that are running in other threads are
	 * aborted and later requests fail.
	 */
	public void close() {
		List<HttpClient> clients;
		synchronized (lock) {
			if (closed)
				return;
			closed = true;
			clients = new ArrayList<>(httpClients);
			httpClients.clear();
		}
		for (HttpClient client : clients) {
			client.close();
		}
	}

	// ----- authentication and users

	/**
	 * Logs in with an email address and password.
	 *
	 * @param email the email address
	 * @param password the password
	 * @param tokenExpiration the token expiration in minutes, or null if the
	 * token should never expire
	 * @param cookie true if the server should also set a cookie
	 * @param autoExtendCookie true if the cookie expiration should be
	 * extended with every request
	 * @return the user ID and authentication token
	 */
	public TokenResult login(String email, String password,
			Integer tokenExpiration, boolean cookie, boolean autoExtendCookie)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> params = createLoginParams("email", email, password,
				tokenExpiration, cookie, autoExtendCookie);
		TokenResult result = runQuery("/auth/login", false, client ->
				client.setMethod("POST").writeJson(params)
				.readJson(TokenResult.class));
		setAuthToken("X-Auth-Token", result.getToken());
		return result;
	}

	/**
	 * Logs in with an email address or user name and a password.
	 *
	 * @param username the email address or user name
	 * @param password the password
	 * @param tokenExpiration the token expiration in minutes, or null if the
	 * token should never expire
	 * @param cookie true if the server should also set a cookie
	 * @param autoExtendCookie true if the cookie expiration should be
	 * extended with every request
	 * @return the user ID, email address and authentication token
	 */
	public LoginUsernameResult loginUsername(String username, String password,
			Integer tokenExpiration, boolean cookie, boolean autoExtendCookie)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> params = createLoginParams("username", username,
				password, tokenExpiration, cookie, autoExtendCookie);
		LoginUsernameResult result = runQuery("/auth/login/username", false,
				client -> client.setMethod("POST").writeJson(params)
				.readJson(LoginUsernameResult.class));
		setAuthToken("X-Auth-Token", result.getToken());
		return result;
	}

	/**
	 * Creates a new user account and logs in.
	 *
	 * @param email the email address
	 * @param password the password
	 * @param tokenExpiration the token expiration in minutes, or null if the
	 * token should never expire
	 * @param cookie true if the server should also set a cookie
	 * @param autoExtendCookie true if the cookie expiration should be
	 * extended with every request
	 * @param project the code of the project in which the user signs up, or
	 * null
	 * @return the user ID and authentication token
	 */
	public TokenResult signup(String email, String password,
			Integer tokenExpiration, boolean cookie, boolean autoExtendCookie,
			String project) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		Map<String,Object> params = createLoginParams("email", email, password,
				tokenExpiration, cookie, autoExtendCookie);
		params.put("project", project);
		TokenResult result = runQuery("/auth/signup", false, client ->
				client.setMethod("POST").writeJson(params)
				.readJson(TokenResult.class));
		setAuthToken("X-Auth-Token", result.getToken());
		return result;
	}

	private Map<String,Object> createLoginParams(String userKey, String user,
			String password, Integer tokenExpiration, boolean cookie,
			boolean autoExtendCookie) {
		Map<String,Object> params = new LinkedHashMap<>();
		params.put(userKey, user);
		params.put("password", password);
		params.put("tokenExpiration", tokenExpiration == null ? "never" :
				tokenExpiration);
		params.put("cookie", cookie);
		params.put("autoExtendCookie", autoExtendCookie);
		return params;
	}

	/**
	 * Requests an email with a link to reset the password. If the email
	 * address is unknown, this method throws an R2D2ClientException with
	 * status 404.
	 *
	 * @param email the email address
	 * @param locale the locale for the language of the email
	 */
	public void requestResetPassword(String email, Locale locale)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> params = new LinkedHashMap<>();
		params.put("email", email);
		params.put("language", locale.toLanguageTag());
		runQuery("/auth/request-reset-password", false, client ->
				client.setMethod("POST").writeJson(params).readString());
	}

	public User getUser(String userid) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return runQuery("/user/", true, client -> client
				.addQueryParam("user", userid)
				.readJson(User.class));
	}

	public User getUserByEmail(String email) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return runQuery("/user/", true, client -> client
				.addQueryParam("email", email)
				.readJson(User.class));
	}

	/**
	 * Updates the profile of the specified user and returns the profile as
	 * stored by the server.
	 *
	 * @param userid the user ID
	 * @param user the profile
	 * @return the stored profile
	 */
	public User updateUser(String userid, User user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return runQuery("/user/", true, client -> client.setMethod("PUT")
				.addQueryParam("user", userid)
				.writeJson(user)
				.readJson(User.class));
	}

	// ----- projects and data sharing

	/**
	 * Returns the projects of the authenticated user.
	 *
	 * @return the projects
	 */
	public List<Project> getProjectList() throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		List<Map<String,Object>> list = runQuery("/project/list", true,
				client -> client.readJson(
				new TypeReference<List<Map<String,Object>>>() {}));
		List<Project> result = new ArrayList<>();
		for (Map<String,Object> map : list) {
			Project project = new Project();
			project.setCode(getString(map, "code"));
			project.setSyncUser(getString(map, "syncUser"));
			project.setSyncGroup(getString(map, "syncGroup"));
			result.add(project);
		}
		return result;
	}

	private String getString(Map<String,Object> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Adds a user to a project with the specified role. If the user is
	 * already a member of the project, nothing happens.
	 *
	 * @param userid the user ID
	 * @param project the project code
	 * @param role the role
	 */
	public void addUserToProject(String userid, String project, Role role)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		runQuery("/project/" + encode(project) + "/user", true, client -> client
				.setMethod("POST")
				.addQueryParam("user", userid)
				.addQueryParam("role", role.toString())
				.readString());
	}

	/**
	 * Returns the users who have access to the project data of the subject,
	 * with their access restrictions.
	 *
	 * @param project the project code
	 * @param subject the user ID of the subject
	 * @return the access rules
	 */
	public List<ProjectUserAccessRule> getProjectUserAccessGrantees(
			String project, String subject) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return runQuery("/project/" + encode(project) +
				"/access/grantee/list", true, client -> client
				.addQueryParam("subject", subject)
				.readJson(new TypeReference<List<ProjectUserAccessRule>>() {}));
	}

	/**
	 * Gives the grantee access to the project data of the subject under the
	 * specified restrictions. If the grantee email address is unknown, this
	 * method throws an R2D2ClientException with status 404 and code
	 * USER_NOT_FOUND.
	 *
	 * @param project the project code
	 * @param granteeEmail the email address of the grantee
	 * @param subject the user ID of the subject
	 * @param restrictions the access restrictions
	 */
	public void setProjectUserAccess(String project, String granteeEmail,
			String subject, List<ProjectUserAccessRestriction> restrictions)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		runQuery("/project/" + encode(project) + "/access/grantee", true,
				client -> client.setMethod("PUT")
				.addQueryParam("grantee", granteeEmail)
				.addQueryParam("subject", subject)
				.writeJson(restrictions)
				.readString());
	}

	/**
	 * Removes the access of the grantee to the project data of the subject.
	 *
	 * @param project the project code
	 * @param granteeUserid the user ID of the grantee
	 * @param subject the user ID of the subject
	 */
	public void deleteProjectUserAccess(String project, String granteeUserid,
			String subject) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		runQuery("/project/" + encode(project) + "/access/grantee", true,
				client -> client.setMethod("DELETE")
				.addQueryParam("grantee", granteeUserid)
				.addQueryParam("subject", subject)
				.readString());
	}

	// ----- records

	/**
	 * Returns all records of the user in the specified table, sorted by time.
	 *
	 * @param project the project code
	 * @param table the table name
	 * @param user the user ID
	 * @param dataClass the record class
	 * @param objectTable true for a table of the object database, false for
	 * the sample database
	 * @return the records
	 */
	public <T> List<T> getRecords(String project, String table, String user,
			Class<T> dataClass, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return getRecordsInRange(project, table, user, null, null, dataClass,
				objectTable);
	}

	/**
	 * Returns the records of the user in the specified table whose local
	 * time is at or after the start date and before the end date, sorted by
	 * time.
	 *
	 * @param start the start date (inclusive) or null
	 * @param end the end date (exclusive) or null
	 */
	public <T> List<T> getRecords(String project, String table, String user,
			LocalDate start, LocalDate end, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return getRecordsInRange(project, table, user, formatTime(start),
				formatTime(end), dataClass, objectTable);
	}

	/**
	 * Returns the records of the user in the specified table whose local
	 * time is at or after the start time and before the end time, sorted by
	 * time.
	 *
	 * @param start the start time (inclusive) or null
	 * @param end the end time (exclusive) or null
	 */
	public <T> List<T> getRecords(String project, String table, String user,
			LocalDateTime start, LocalDateTime end, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return getRecordsInRange(project, table, user, formatTime(start),
				formatTime(end), dataClass, objectTable);
	}

	/**
	 * Returns the records of the user in the specified table whose UTC time
	 * is at or after the start time and before the end time, sorted by time.
	 *
	 * @param start the start time (inclusive) or null
	 * @param end the end time (exclusive) or null
	 */
	public <T> List<T> getRecords(String project, String table, String user,
			DateTime start, DateTime end, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return getRecordsInRange(project, table, user, formatTime(start),
				formatTime(end), dataClass, objectTable);
	}

	/**
	 * Returns the records of the user in the specified table that match the
	 * criteria.
	 *
	 * @param criteria the criteria or null
	 * @param sort the sort order, or null for sorting by time
	 * @param limit the maximum number of records, or 0 for no limit
	 */
	public <T> List<T> getRecords(String project, String table, String user,
			DatabaseCriteria criteria, DatabaseSort[] sort, int limit,
			Class<T> dataClass, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return selectRecords(project, table, user, criteria,
				sort == null || sort.length == 0 ? null : sort, limit,
				dataClass, objectTable);
	}

	/**
	 * Returns the record with the specified ID, or null if it doesn't exist.
	 */
	public <T> T getRecord(String project, String table, String user,
			String recordId, Class<T> dataClass, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> map;
		try {
			map = runQuery(getTablePath(project, table) + "/" +
					encode(recordId), true, client -> {
				addTableParams(client, user, objectTable);
				return client.readJson(
						new TypeReference<Map<String,Object>>() {});
			});
		} catch (R2D2ClientException ex) {
			if (ex.getStatusCode() == 404)
				return null;
			throw ex;
		}
		return toRecord(map, dataClass);
	}

	/**
	 * Returns the first record whose local time is at or after the start time
	 * and before the end time, or null if there is no such record.
	 */
	public <T> T getFirstRecord(String project, String table, String user,
			LocalDateTime start, LocalDateTime end, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return getFirstLastRecord("/first", project, table, user,
				formatTime(start), formatTime(end), dataClass, objectTable);
	}

	/**
	 * Returns the last record of the user in the specified table, or null if
	 * the table has no records of the user.
	 */
	public <T> T getLastRecord(String project, String table, String user,
			Class<T> dataClass, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return getFirstLastRecord("/last", project, table, user, null, null,
				dataClass, objectTable);
	}

	/**
	 * Returns the last record whose local time is at or after the start date
	 * and before the end date, or null if there is no such record.
	 */
	public <T> T getLastRecord(String project, String table, String user,
			LocalDate start, LocalDate end, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return getFirstLastRecord("/last", project, table, user,
				formatTime(start), formatTime(end), dataClass, objectTable);
	}

	/**
	 * Returns the last record that matches the criteria in the specified sort
	 * order, or null if there is no such record. If the sort order is null,
	 * the records are sorted by time.
	 */
	public <T> T getLastRecord(String project, String table, String user,
			DatabaseCriteria criteria, DatabaseSort[] sort, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		DatabaseSort[] reversed;
		if (sort == null || sort.length == 0) {
			reversed = new DatabaseSort[] {
					new DatabaseSort("utcTime", false)
			};
		} else {
			reversed = new DatabaseSort[sort.length];
			for (int i = 0; i < sort.length; i++) {
				reversed[i] = new DatabaseSort(sort[i].getColumn(),
						!sort[i].isAscending());
			}
		}
		List<T> records = selectRecords(project, table, user, criteria,
				reversed, 1, dataClass, objectTable);
		return records.isEmpty() ? null : records.get(0);
	}

	/**
	 * Writes a new record. The ID that the server assigns is set on the
	 * record.
	 */
	public void writeRecord(String project, String table, String user,
			DatabaseObject record, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> map = toMap(record);
		Map<String,Object> result = runQuery(getTablePath(project, table),
				true, client -> {
			client.setMethod("POST");
			addTableParams(client, user, objectTable);
			return client.writeJson(map).readJson(
					new TypeReference<Map<String,Object>>() {});
		});
		Object id = result == null ? null : result.get("id");
		if (id != null)
			record.setId(id.toString());
	}

	/**
	 * Writes new records. The IDs that the server assigns are set on the
	 * records.
	 */
	public void writeRecords(String project, String table, String user,
			List<? extends DatabaseObject> records, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		List<Map<String,Object>> maps = new ArrayList<>();
		for (DatabaseObject record : records) {
			maps.add(toMap(record));
		}
		List<Object> ids = runQuery(getTablePath(project, table) + "/batch",
				true, client -> {
			client.setMethod("POST");
			addTableParams(client, user, objectTable);
			return client.writeJson(maps).readJson(
					new TypeReference<List<Object>>() {});
		});
		if (ids == null)
			return;
		for (int i = 0; i < ids.size() && i < records.size(); i++) {
			if (ids.get(i) != null)
				records.get(i).setId(ids.get(i).toString());
		}
	}

	/**
	 * Updates the record with the ID of the specified record.
	 */
	public void updateRecord(String project, String table,
			DatabaseObject record, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> map = toMap(record);
		Object user = map.get("user");
		runQuery(getTablePath(project, table) + "/" + encode(record.getId()),
				true, client -> {
			client.setMethod("PUT");
			addTableParams(client, user == null ? null : user.toString(),
					objectTable);
			return client.writeJson(map).readString();
		});
	}

	/**
	 * Deletes the records of the user that match the criteria.
	 *
	 * @param criteria the criteria, or null to delete all records of the user
	 */
	public void deleteRecords(String project, String table, String user,
			DatabaseCriteria criteria, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		CriteriaParams params = new CriteriaParams();
		params.criteria = criteria;
		runQuery(getTablePath(project, table) + "/filter/delete", true,
				client -> {
			client.setMethod("POST");
			addTableParams(client, user, objectTable);
			return client.writeJson(params).readString();
		});
	}

	/**
	 * Deletes all records of the user in the specified table.
	 */
	public void purgeRecords(String project, String table, String user,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		runQuery(getTablePath(project, table), true, client -> {
			client.setMethod("DELETE");
			addTableParams(client, user, objectTable);
			return client.readString();
		});
	}

	private <T> List<T> getRecordsInRange(String project, String table,
			String user, String start, String end, Class<T> dataClass,
			boolean objectTable) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		List<Map<String,Object>> maps = runQuery(getTablePath(project, table),
				true, client -> {
			addTableParams(client, user, objectTable);
			addRangeParams(client, start, end);
			return client.readJson(
					new TypeReference<List<Map<String,Object>>>() {});
		});
		return toRecords(maps, dataClass);
	}

	private <T> T getFirstLastRecord(String subPath, String project,
			String table, String user, String start, String end,
			Class<T> dataClass, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		Map<String,Object> map = runQuery(getTablePath(project, table) +
				subPath, true, client -> {
			addTableParams(client, user, objectTable);
			addRangeParams(client, start, end);
			return client.readJson(new TypeReference<Map<String,Object>>() {});
		});
		return toRecord(map, dataClass);
	}

	private <T> List<T> selectRecords(String project, String table,
			String user, DatabaseCriteria criteria, DatabaseSort[] sort,
			int limit, Class<T> dataClass, boolean objectTable)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FilterParams params = new FilterParams();
		params.criteria = criteria;
		if (sort != null) {
			params.sort = new ArrayList<>();
			for (DatabaseSort item : sort) {
				Map<String,Object> sortMap = new LinkedHashMap<>();
				sortMap.put("column", item.getColumn());
				sortMap.put("ascending", item.isAscending());
				params.sort.add(sortMap);
			}
		}
		params.limit = limit;
		List<Map<String,Object>> maps = runQuery(getTablePath(project, table) +
				"/filter/get", true, client -> {
			client.setMethod("POST");
			addTableParams(client, user, objectTable);
			return client.writeJson(params).readJson(
					new TypeReference<List<Map<String,Object>>>() {});
		});
		return toRecords(maps, dataClass);
	}

	/**
	 * Body of table/{t}/filter/delete. The criteria field is declared as
	 * DatabaseCriteria, so that Jackson writes its type ("op").
	 */
	private static class CriteriaParams {
		public DatabaseCriteria criteria = null;
	}

	/**
	 * Body of table/{t}/filter/get.
	 */
	private static class FilterParams extends CriteriaParams {
		public List<Map<String,Object>> sort = null;
		public int limit = 0;
	}

	private String getTablePath(String project, String table) {
		return "/project/" + encode(project) + "/table/" + encode(table);
	}

	private void addTableParams(HttpClient client, String user,
			boolean objectTable) {
		client.addQueryParam("type", getDatabaseType(objectTable));
		if (user != null)
			client.addQueryParam("user", user);
	}

	private void addRangeParams(HttpClient client, String start, String end) {
		if (start != null)
			client.addQueryParam("start", start);
		if (end != null)
			client.addQueryParam("end", end);
	}

	private static String getDatabaseType(boolean objectDb) {
		return objectDb ? "objects" : "samples";
	}

	private static String formatTime(LocalDate date) {
		return date == null ? null : date.toString("yyyy-MM-dd");
	}

	private static String formatTime(LocalDateTime time) {
		return time == null ? null : time.toString(LOCAL_TIME_FORMAT);
	}

	private static String formatTime(DateTime time) {
		return time == null ? null : time.toString(
				ISODateTimeFormat.dateTime());
	}

	private Map<String,Object> toMap(DatabaseObject record) {
		return new DatabaseObjectMapper().objectToMap(record, true);
	}

	private <T> List<T> toRecords(List<Map<String,Object>> maps,
			Class<T> dataClass) throws ParseException {
		List<T> result = new ArrayList<>();
		if (maps == null)
			return result;
		for (Map<String,Object> map : maps) {
			result.add(toRecord(map, dataClass));
		}
		return result;
	}

	private <T> T toRecord(Map<String,Object> map, Class<T> dataClass)
			throws ParseException {
		if (map == null)
			return null;
		try {
			return new DatabaseObjectMapper().mapToObject(map, dataClass, true);
		} catch (IllegalArgumentException ex) {
			throw new ParseException("Invalid record of type " +
					dataClass.getName() + ": " + ex.getMessage(), ex);
		}
	}

	// ----- database synchronisation

	/*
	 * Sync protocol (r2d2.md section 2.2 and section 3 rows 22-25). Database actions and progress
	 * are the JSON of the dao classes DatabaseAction {"id", "table", "user", "recordId",
	 * "action": "INSERT|UPDATE|DELETE", "data": JSON text of the column values (database
	 * representation) or null, "time", "source"} and SyncProgress {"table", "user", "time",
	 * "remaining"}; time range restrictions are SyncTimeRangeRestriction {"table", "startTime",
	 * "endTime"} (epoch ms, start inclusive, end exclusive, on the record's utcTime).
	 * - sync/write?type=&user={subject}: body {"actions": [...] oldest first, at most batchSize,
	 *   "remaining": estimated number of actions after this batch}. The server applies the
	 *   actions to its records of the subject, stores them with its own increasing action time
	 *   (so other devices read them) and sends push messages. Answer {"progress": [...]}, which
	 *   the client does not need: it keeps its write progress itself (time of the last local
	 *   action sent per table and user).
	 * - sync/read?type=&user={subject}: body {"maxCount": batchSize, "initial": bool,
	 *   "includeTables": the tables the client wants (never empty), "excludeTables": [...],
	 *   "timeRangeRestrictions": [...], "progress": the read progress the client stored from
	 *   earlier answers (time 0 = nothing read yet)}. Answer {"actions": at most maxCount actions
	 *   of the subject in those tables with a server action time after the progress, oldest
	 *   first, less the actions written with the reader's own log-in token); "progress": the
	 *   new progress of every table in the answer (time = server action time of the last action
	 *   sent), "remaining": number of actions left}. The client repeats until "actions" is empty
	 *   or "remaining" is 0. With "initial" true the server may merge the actions of one record
	 *   into its net change (e.g. insert + updates = one insert, insert + delete = nothing).
	 *   Time ranges: only actions of records whose utcTime lies in one of the table's ranges.
	 * - sync/register-push?type=&user={subject}: body {"deviceId", "fcmToken", "restriction":
	 *   {"includeTables", "excludeTables"}} (empty include = all tables, exclusion wins); a later
	 *   register of the same device and type replaces it. sync/unregister-push: body
	 *   {"deviceId"}. Push data: {"project", "isObjectDb": "true|false", "table", "user"}.
	 */

	/**
	 * Sends the local database actions of the subject in the tables selected
	 * by the restriction to the server, in batches of at most "batchSize"
	 * actions.
	 *
	 * @param project the project code
	 * @param batchSize the maximum number of actions per request
	 * @param objectDb the object database or null
	 * @param sampleDb the sample database or null
	 * @param subject the user whose data is synchronised
	 * @param restriction the sync restriction
	 * @param listener the progress listener or null
	 * @return the number of actions that were sent and the write progress
	 * @throws DatabaseException if a database error occurs
	 */
	public SyncResult syncWrite(String project, int batchSize,
			Database objectDb, Database sampleDb, String subject,
			SyncRestriction restriction, SyncProgressListener listener)
			throws DatabaseException, R2D2ClientException, HttpClientException,
			ParseException, IOException {
		SyncResult result = new SyncResult();
		if (objectDb != null && restriction.isObjectSyncEnabled()) {
			List<SyncProgress> progress = new ArrayList<>();
			result.setObjectCount(syncWriteDatabase(project, batchSize,
					objectDb, true, subject,
					restriction.getObjectTableRestriction(),
					restriction.getObjectTimeRangeRestrictions(), listener,
					progress));
			result.setObjectProgress(progress);
		}
		if (sampleDb != null && restriction.isSampleSyncEnabled()) {
			List<SyncProgress> progress = new ArrayList<>();
			result.setSampleCount(syncWriteDatabase(project, batchSize,
					sampleDb, false, subject,
					restriction.getSampleTableRestriction(),
					restriction.getSampleTimeRangeRestrictions(), listener,
					progress));
			result.setSampleProgress(progress);
		}
		return result;
	}

	private int syncWriteDatabase(String project, int batchSize, Database db,
			boolean objectDb, String subject,
			SyncTableRestriction tableRestriction,
			List<SyncTimeRangeRestriction> timeRanges,
			SyncProgressListener listener, List<SyncProgress> resultProgress)
			throws DatabaseException, R2D2ClientException, HttpClientException,
			ParseException, IOException {
		DatabaseSynchronizer dbSync = createSynchronizer(subject,
				tableRestriction, timeRanges);
		List<SyncProgress> progress = dbSync.getProgress(db, true);
		int total = dbSync.countLocalActions(db, progress);
		int sent = 0;
		while (true) {
			List<DatabaseAction> actions = dbSync.getLocalActions(db, progress,
					batchSize);
			if (actions.isEmpty())
				break;
			int remaining = Math.max(0, total - sent - actions.size());
			Map<String,Object> params = new LinkedHashMap<>();
			params.put("actions", actions);
			params.put("remaining", remaining);
			runQuery(getSyncPath(project) + "/write", true, client -> {
				client.setMethod("POST");
				addSyncParams(client, subject, objectDb);
				return client.writeJson(params).readString();
			});
			progress = DatabaseSynchronizer.updateProgress(progress, actions);
			dbSync.saveProgress(db, true, progress);
			sent += actions.size();
			if (listener != null)
				listener.syncUpdate(sent, Math.max(total, sent));
		}
		resultProgress.addAll(progress);
		return sent;
	}

	/**
	 * Reads the database actions of the subject in the tables selected by
	 * the restriction from the server, in batches of at most "batchSize"
	 * actions, and applies them to the local databases.
	 *
	 * @param project the project code
	 * @param batchSize the maximum number of actions per request
	 * @param objectDb the object database or null
	 * @param sampleDb the sample database or null
	 * @param subject the user whose data is synchronised
	 * @param initialSync true for the first sync after login and for watch
	 * syncs: the server may merge the actions per record
	 * @param restriction the sync restriction
	 * @param listener the progress listener or null
	 * @return the number of actions that were received and the read progress
	 * @throws DatabaseException if a database error occurs
	 */
	public SyncResult syncRead(String project, int batchSize,
			Database objectDb, Database sampleDb, String subject,
			boolean initialSync, SyncRestriction restriction,
			SyncProgressListener listener) throws DatabaseException,
			R2D2ClientException, HttpClientException, ParseException,
			IOException {
		SyncResult result = new SyncResult();
		if (objectDb != null && restriction.isObjectSyncEnabled()) {
			List<SyncProgress> progress = new ArrayList<>();
			result.setObjectCount(syncReadDatabase(project, batchSize,
					objectDb, true, subject, initialSync,
					restriction.getObjectTableRestriction(),
					restriction.getObjectTimeRangeRestrictions(), listener,
					progress));
			result.setObjectProgress(progress);
		}
		if (sampleDb != null && restriction.isSampleSyncEnabled()) {
			List<SyncProgress> progress = new ArrayList<>();
			result.setSampleCount(syncReadDatabase(project, batchSize,
					sampleDb, false, subject, initialSync,
					restriction.getSampleTableRestriction(),
					restriction.getSampleTimeRangeRestrictions(), listener,
					progress));
			result.setSampleProgress(progress);
		}
		return result;
	}

	private int syncReadDatabase(String project, int batchSize, Database db,
			boolean objectDb, String subject, boolean initialSync,
			SyncTableRestriction tableRestriction,
			List<SyncTimeRangeRestriction> timeRanges,
			SyncProgressListener listener, List<SyncProgress> resultProgress)
			throws DatabaseException, R2D2ClientException, HttpClientException,
			ParseException, IOException {
		DatabaseSynchronizer dbSync = createSynchronizer(subject,
				tableRestriction, timeRanges);
		List<String> tables = dbSync.getSyncTables(db);
		if (tables.isEmpty())
			return 0;
		List<SyncProgress> progress = dbSync.getProgress(db, false);
		int received = 0;
		while (true) {
			Map<String,Object> params = new LinkedHashMap<>();
			params.put("maxCount", batchSize);
			params.put("initial", initialSync);
			params.put("includeTables", tables);
			params.put("excludeTables", dbSync.getExcludeTables());
			params.put("timeRangeRestrictions",
					dbSync.getTimeRangeRestrictions());
			params.put("progress", progress);
			SyncReadResult readResult = runQuery(getSyncPath(project) +
					"/read", true, client -> {
				client.setMethod("POST");
				addSyncParams(client, subject, objectDb);
				return client.writeJson(params).readJson(SyncReadResult.class);
			});
			List<DatabaseAction> actions = readResult.getActions();
			if (!actions.isEmpty())
				dbSync.writeRemoteActions(db, actions);
			progress = mergeProgress(progress, readResult.getProgress());
			dbSync.saveProgress(db, false, readResult.getProgress());
			received += actions.size();
			if (listener != null) {
				listener.syncUpdate(received, received +
						readResult.getRemaining());
			}
			if (actions.isEmpty() || readResult.getRemaining() <= 0)
				break;
		}
		resultProgress.addAll(progress);
		return received;
	}

	private List<SyncProgress> mergeProgress(List<SyncProgress> progress,
			List<SyncProgress> update) {
		List<SyncProgress> result = new ArrayList<>(progress);
		for (SyncProgress item : update) {
			boolean found = false;
			for (int i = 0; !found && i < result.size(); i++) {
				SyncProgress current = result.get(i);
				if (current.getTable().equals(item.getTable()) &&
						Objects.equals(current.getUser(), item.getUser())) {
					result.set(i, item);
					found = true;
				}
			}
			if (!found)
				result.add(item);
		}
		return result;
	}

	/**
	 * Registers this device at the server to receive push messages when new
	 * database actions of the subject are stored in the tables selected by
	 * the restriction.
	 *
	 * @param objectDb true for the object database, false for the sample
	 * database
	 */
	public void syncRegisterPush(String project, String subject,
			SyncTableRestriction restriction, String deviceId, String fcmToken,
			boolean objectDb) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		Map<String,Object> params = new LinkedHashMap<>();
		params.put("deviceId", deviceId);
		params.put("fcmToken", fcmToken);
		params.put("restriction", restriction == null ?
				new SyncTableRestriction() : restriction);
		runQuery(getSyncPath(project) + "/register-push", true, client -> {
			client.setMethod("POST");
			addSyncParams(client, subject, objectDb);
			return client.writeJson(params).readString();
		});
	}

	/**
	 * Unregisters this device from push messages for the subject.
	 *
	 * @param objectDb true for the object database, false for the sample
	 * database
	 */
	public void syncUnregisterPush(String project, String subject,
			String deviceId, boolean objectDb) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		Map<String,Object> params = new LinkedHashMap<>();
		params.put("deviceId", deviceId);
		runQuery(getSyncPath(project) + "/unregister-push", true, client -> {
			client.setMethod("POST");
			addSyncParams(client, subject, objectDb);
			return client.writeJson(params).readString();
		});
	}

	private DatabaseSynchronizer createSynchronizer(String subject,
			SyncTableRestriction tableRestriction,
			List<SyncTimeRangeRestriction> timeRanges) {
		DatabaseSynchronizer dbSync = new DatabaseSynchronizer();
		dbSync.setSyncGeneral(false);
		dbSync.setUser(subject);
		if (tableRestriction != null) {
			dbSync.setIncludeTables(tableRestriction.getIncludeTables());
			dbSync.setExcludeTables(tableRestriction.getExcludeTables());
		}
		dbSync.setTimeRangeRestrictions(timeRanges);
		return dbSync;
	}

	private String getSyncPath(String project) {
		return "/project/" + encode(project) + "/sync";
	}

	private void addSyncParams(HttpClient client, String subject,
			boolean objectDb) {
		client.addQueryParam("type", getDatabaseType(objectDb));
		if (subject != null)
			client.addQueryParam("user", subject);
	}

	/**
	 * Answer of sync/read.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	private static class SyncReadResult {
		private List<DatabaseAction> actions = new ArrayList<>();
		private List<SyncProgress> progress = new ArrayList<>();
		private int remaining = 0;

		public List<DatabaseAction> getActions() {
			return actions;
		}

		public void setActions(List<DatabaseAction> actions) {
			this.actions = actions == null ? new ArrayList<>() : actions;
		}

		public List<SyncProgress> getProgress() {
			return progress;
		}

		public void setProgress(List<SyncProgress> progress) {
			this.progress = progress == null ? new ArrayList<>() : progress;
		}

		public int getRemaining() {
			return remaining;
		}

		public void setRemaining(int remaining) {
			this.remaining = remaining;
		}
	}

	// ----- linked sensors

	/**
	 * Links the Fitbit account of the user: the server exchanges the OAuth
	 * authorization code for an access token.
	 *
	 * @param user the user ID, or null for the authenticated user
	 */
	public FitbitLinkDetails sensorFitbitCreateLink(String project, String user,
			String authCode) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		Map<String,Object> params = new LinkedHashMap<>();
		params.put("authCode", authCode);
		return runQuery(getSensorPath(project, "fitbit") + "/link", true,
				client -> {
			client.setMethod("POST");
			addUserParam(client, user);
			return client.writeJson(params).readJson(FitbitLinkDetails.class);
		});
	}

	/**
	 * Verifies the Fitbit link of the user with Fitbit and returns the link
	 * details, or null if the user has no Fitbit link.
	 *
	 * @param user the user ID, or null for the authenticated user
	 */
	public FitbitLinkDetails sensorFitbitVerifyLink(String project, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		try {
			return runQuery(getSensorPath(project, "fitbit") + "/link", true,
					client -> {
				addUserParam(client, user);
				return client.readJson(FitbitLinkDetails.class);
			});
		} catch (R2D2ClientException ex) {
			if (ex.getStatusCode() == 404)
				return null;
			throw ex;
		}
	}

	/**
	 * Waits until the server has synchronised the Fitbit data of the user
	 * and returns the result.
	 *
	 * @param user the user ID, or null for the authenticated user
	 */
	public FitbitWaitDataSyncResult sensorFitbitWaitDataSync(String project,
			String user) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		String result = runQuery(getSensorPath(project, "fitbit") +
				"/wait-data-sync", true, client -> {
			addUserParam(client, user);
			return client.readJson(String.class);
		});
		try {
			return FitbitWaitDataSyncResult.valueOf(result);
		} catch (IllegalArgumentException | NullPointerException ex) {
			throw new ParseException("Invalid Fitbit wait data sync result: " +
					result, ex);
		}
	}

	public void sensorFitbitDeleteLink(String project, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		deleteLink(getSensorPath(project, "fitbit") + "/link", user);
	}

	/**
	 * Returns the Nokia scale link of the user, or null if the user has no
	 * such link.
	 *
	 * @param user the user ID, or null for the authenticated user
	 */
	public NokiaLinkDetails sensorNokiaScaleGetLink(String project, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		return runQuery(getSensorPath(project, "nokia-scale") + "/link", true,
				client -> {
			addUserParam(client, user);
			return client.readJson(NokiaLinkDetails.class);
		});
	}

	public void sensorNokiaScaleDeleteLink(String project, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		deleteLink(getSensorPath(project, "nokia-scale") + "/link", user);
	}

	public void sensorGoalProjectDeleteLink(String project, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		deleteLink(getSensorPath(project, "goal-project") + "/link", user);
	}

	/**
	 * Links the BIONIC account of the user: the server exchanges the
	 * authorization code (with the PKCE code verifier) for an access token.
	 *
	 * @param user the user ID, or null for the authenticated user
	 */
	public BionicProjectLink sensorBionicCreateLink(String user,
			String codeVerifier, String authCode) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		Map<String,Object> params = new LinkedHashMap<>();
		params.put("codeVerifier", codeVerifier);
		params.put("authCode", authCode);
		return runQuery("/sensor/bionic/link", true, client -> {
			client.setMethod("POST");
			addUserParam(client, user);
			return client.writeJson(params).readJson(BionicProjectLink.class);
		});
	}

	/**
	 * Returns the BIONIC link of the user, or null if the user has no such
	 * link.
	 *
	 * @param user the user ID, or null for the authenticated user
	 * @param refreshAccessToken true if the server should refresh the access
	 * token
	 */
	public BionicProjectLink sensorBionicGetLink(String user,
			boolean refreshAccessToken) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		return runQuery("/sensor/bionic/link", true, client -> {
			addUserParam(client, user);
			client.addQueryParam("refresh", Boolean.toString(
					refreshAccessToken));
			return client.readJson(BionicProjectLink.class);
		});
	}

	public void sensorBionicDeleteLink(String user) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		deleteLink("/sensor/bionic/link", user);
	}

	private String getSensorPath(String project, String sensor) {
		return "/project/" + encode(project) + "/sensor/" + sensor;
	}

	private void deleteLink(String path, String user)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		runQuery(path, true, client -> {
			client.setMethod("DELETE");
			addUserParam(client, user);
			return client.readString();
		});
	}

	private void addUserParam(HttpClient client, String user) {
		if (user != null)
			client.addQueryParam("user", user);
	}

	// ----- mobile logs

	/**
	 * Writes bytes of a log file of this device to the server, at the
	 * specified position in the log file of the specified date.
	 *
	 * @param app the app
	 * @param deviceId the device ID
	 * @param date the date of the log file
	 * @param position the position in the log file
	 * @param zip true if the log file is a zip file, false if it is a plain
	 * text log file
	 * @param data the bytes to write
	 */
	public void writeMobileLog(MobileApp app, String deviceId, LocalDate date,
			long position, boolean zip, byte[] data)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		runQuery("/log/mobile/" + encode(app.name()), true, client -> client
				.setMethod("POST")
				.addQueryParam("device", deviceId)
				.addQueryParam("date", date.toString("yyyy-MM-dd"))
				.addQueryParam("position", Long.toString(position))
				.addQueryParam("zip", Boolean.toString(zip))
				.writeBytes(data)
				.readString());
	}

	// ----- request plumbing

	/**
	 * Runs a request to the specified path of the R2D2 API. An HTTP error
	 * whose content is an HttpError is converted to an R2D2ClientException.
	 */
	private <T> T runQuery(String path, boolean authenticate,
			R2D2QueryRunner<T> runner) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		String url = baseUrl + "/v" + API_VERSION + path;
		String token = authenticate ? getAuthToken() : null;
		HttpClient client = getHttpClientForUrl(url, token, false);
		try {
			return runner.runQuery(client);
		} catch (HttpClientException ex) {
			HttpError error = parseHttpError(ex.getErrorContent());
			if (error == null)
				throw ex;
			throw new R2D2ClientException(ex.getStatusCode(),
					ex.getStatusMessage(), error);
		} finally {
			closeHttpClient(client);
		}
	}

	private static HttpError parseHttpError(String content) {
		if (content == null || content.trim().isEmpty())
			return null;
		ObjectMapper mapper = new ObjectMapper();
		mapper.enable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		try {
			return mapper.readValue(content, HttpError.class);
		} catch (IOException ex) {
			return null;
		}
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8)
				.replace("+", "%20");
	}
}
