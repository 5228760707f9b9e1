package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;

/**
 * Client for the GOAL API.
 */
public class GOALClient {
	/**
	 * Calls to the aggregated activities endpoint that take longer than this are logged at info
	 * level. Other endpoints are not timed.
	 */
	private static final int LOG_DURATION_THRESHOLD = 30000; // ms
	/**
	 * If a parsed aggregated activity list has more entries than this, its size is logged. The
	 * list is still returned in full.
	 */
	private static final int LOG_REPORTED_ACTIVITY_COUNT_THRESHOLD = 86400;
	private String baseUrl;
	private String applicationId;
	private String applicationToken;
	/**
	 * Sent as the GoalSessionId header by the user calls. It is set by the first constructor or by
	 * a session call, and stays null until then.
	 */
	private String sessionId = null;
	/**
	 * Guards closed and clients, so that a close() on another thread sees every client whose
	 * request has started.
	 */
	private final Object lock = new Object();
	private boolean closed = false;
	/**
	 * Clients with a request in progress. runWithClient adds each one before running and removes
	 * it afterwards.
	 */
	private List<HttpClient> clients = new ArrayList<>();

	/**
	 * Constructs a new GOAL API client.
	 * 
	 * @param baseUrl the base URL
	 * @param sessionId the GOAL session ID
	 */
	public GOALClient(String baseUrl, String sessionId) {
		this.baseUrl = baseUrl;
		this.sessionId = sessionId;
	}

	/**
	 * Constructs a new GOAL API client.
	 * 
	 * @param baseUrl the base URL
	 * @param applicationId the GOAL application ID
	 * @param applicationToken the GOAL application token
	 */
	public GOALClient(String baseUrl, String applicationId,
			String applicationToken) {
		this.baseUrl = baseUrl;
		this.applicationId = applicationId;
		this.applicationToken = applicationToken;
	}

	/**
	 * Creates a new session with the GOAL service. The session ID is saved by
	 * this GOAL client.
	 * 
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public void sessionCreate() throws GOALClientException, ParseException,
			IOException {
		runWithClient("/Session/Create", new ClientRunner<Object>() {
			@Override
			public Object run(HttpClient client) throws HttpClientException,
					ParseException, IOException {
				doSessionCreate(client);
				return null;
			}
		});
	}

	/**
	 * Stores whatever SessionId the response holds, so a response without that field sets
	 * sessionId to null.
	 */
	private void doSessionCreate(HttpClient client)
			throws HttpClientException, ParseException, IOException {
		Map<String,Object> body = new LinkedHashMap<>();
		body.put("ApplicationId", applicationId);
		body.put("ApplicationToken", applicationToken);
		Map<?,?> result = client.setMethod("POST").writeJson(body)
				.readJson(Map.class);
		sessionId = (String)result.get("SessionId");
	}

	/**
	 * Creates a session login with the GOAL service. The session ID is saved by
	 * this GOAL client.
	 * 
	 * @param email the GOAL user email
	 * @param password the GOAL user password
	 * @return the result returned by the GOAL service
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public GOALLoginResult sessionCreateUserLogin(String email,
			String password) throws GOALClientException, ParseException,
			IOException {
		return runWithClient("/Session/CreateUserLogin",
				new ClientRunner<GOALLoginResult>() {
			@Override
			public GOALLoginResult run(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doSessionCreateUserLogin(client, email, password);
			}
		});
	}

	/**
	 * Replaces the saved session ID with the one in the login result, even if that is null.
	 */
	private GOALLoginResult doSessionCreateUserLogin(HttpClient client,
			String email, String password) throws HttpClientException,
			ParseException, IOException {
		Map<String,Object> body = new LinkedHashMap<>();
		body.put("ApplicationId", applicationId);
		body.put("ApplicationToken", applicationToken);
		body.put("Email", email);
		body.put("Password", password);
		GOALLoginResult result = client.setMethod("POST").writeJson(body)
				.readJson(GOALLoginResult.class);
		this.sessionId = result.getSessionId();
		return result;
	}

	/**
	 * Creates a 3rd party login with the GOAL service.
	 * 
	 * @param returnUrl the callback URL
	 * @param embeddedReturnUrl the embedded callback URL
	 * @return the result returned by the GOAL service
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public GOALCreateThirdPartyLoginResult sessionCreateThirdPartyLogin(
			String returnUrl, String embeddedReturnUrl) throws
			GOALClientException, ParseException, IOException {
		return runWithClient("/Session/CreateThirdPartyLogin",
				new ClientRunner<GOALCreateThirdPartyLoginResult>() {
			@Override
			public GOALCreateThirdPartyLoginResult run(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doSessionCreateThirdPartyLogin(client, returnUrl,
						embeddedReturnUrl);
			}
		});
	}

	/**
	 * Leaves the saved session ID unchanged. The login token in the result is what
	 * sessionCompleteThirdPartyLogin takes to obtain a session.
	 */
	private GOALCreateThirdPartyLoginResult doSessionCreateThirdPartyLogin(
			HttpClient client, String returnUrl, String embeddedReturnUrl)
			throws HttpClientException, ParseException, IOException {
		Map<String,Object> body = new LinkedHashMap<>();
		body.put("ApplicationId", applicationId);
		body.put("ApplicationToken", applicationToken);
		body.put("ReturnUrl", returnUrl);
		body.put("EmbeddedReturnUrl", embeddedReturnUrl);
		return client.setMethod("POST").writeJson(body)
				.readJson(GOALCreateThirdPartyLoginResult.class);
	}

	/**
	 * Completes a 3rd party login with the GOAL service. The session ID is
	 * saved by this GOAL client.
	 * 
	 * @param loginToken the login token obtained by {@link
	 * #sessionCreateThirdPartyLogin(String, String)}
	 * @return the result returned by the GOAL service
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public GOALLoginResult sessionCompleteThirdPartyLogin(String loginToken)
			throws GOALClientException, ParseException, IOException {
		return runWithClient("/Session/CompleteThirdPartyLogin",
				new ClientRunner<GOALLoginResult>() {
			@Override
			public GOALLoginResult run(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doSessionCompleteThirdPartyLogin(client, loginToken);
			}
		});
	}

	/**
	 * The login token goes in the query string, while the application credentials go in the JSON
	 * body.
	 */
	private GOALLoginResult doSessionCompleteThirdPartyLogin(HttpClient client,
			String loginToken) throws HttpClientException, ParseException,
			IOException {
		Map<String,Object> body = new LinkedHashMap<>();
		body.put("ApplicationId", applicationId);
		body.put("ApplicationToken", applicationToken);
		GOALLoginResult result = client.setMethod("POST")
				.addQueryParam("LoginToken", loginToken)
				.writeJson(body)
				.readJson(GOALLoginResult.class);
		this.sessionId = result.getSessionId();
		return result;
	}

	/**
	 * Returns the details for a specified user.
	 * 
	 * @param userId the GOAL user ID
	 * @return the result returned by the GOAL API
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public GOALUser getUserDetails(String userId) throws GOALClientException,
			ParseException, IOException {
		return runWithClient("/User/Details", new ClientRunner<GOALUser>() {
			@Override
			public GOALUser run(HttpClient client) throws HttpClientException,
					ParseException, IOException {
				return doGetUserDetails(client, userId);
			}
		});
	}

	/**
	 * Sends the saved session ID, so a session must have been created or logged in first.
	 */
	private GOALUser doGetUserDetails(HttpClient client, String userId)
			throws HttpClientException, ParseException, IOException {
		return client.addHeader("GoalSessionId", sessionId)
				.addQueryParam("UserId", userId)
				.readJson(GOALUser.class);
	}

	/**
	 * Returns the list of users for the application.
	 * 
	 * @return the result returned by the GOAL API
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public List<GOALProfile> getUserList() throws GOALClientException,
			ParseException, IOException {
		return runWithClient("/User/List",
				new ClientRunner<List<GOALProfile>>() {
			@Override
			public List<GOALProfile> run(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doGetUserList(client);
			}
		});
	}

	private List<GOALProfile> doGetUserList(HttpClient client)
			throws HttpClientException, ParseException, IOException {
		return client.addHeader("GoalSessionId", sessionId)
				.readJson(new TypeReference<List<GOALProfile>>() {});
	}

	/**
	 * Reports activity metadata to the GOAL service.
	 * 
	 * @param activities the activities to report
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public void userReportActivityMetadata(List<GOALWriteReportedActivity> activities)
			throws GOALClientException, ParseException, IOException {
		runWithClient("/User/ReportActivityMetadata", new ClientRunner<Object>() {
			@Override
			public Object run(HttpClient client) throws HttpClientException,
					ParseException, IOException {
				doUserReportActivityMetadata(client, activities);
				return null;
			}
		});
	}

	/**
	 * The response body is read so the request completes and HTTP errors surface. Its content is
	 * discarded.
	 */
	private void doUserReportActivityMetadata(HttpClient client,
			List<GOALWriteReportedActivity> activities)
					throws HttpClientException, ParseException, IOException {
		client.addHeader("GoalSessionId", sessionId)
				.writeJson(activities)
				.readString();
	}

	/**
	 * Returns the aggregated activity for a specified user.
	 * 
	 * @param userId the GOAL user ID
	 * @param start the start timestamp in the user's local time zone
	 * @param end the end timestamp in the user's local time zone, or {@code
	 * null} to leave out the end
	 * @param activityType the activity type indication
	 * @param aggregationType the aggregation type
	 * @param applicationScoreSubType the application score subtype indication
	 * @return the results returned by the GOAL API
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public List<? extends GOALAggregatedActivity> getUserAggregatedActivities(
			String userId, LocalDateTime start, LocalDateTime end,
			String activityType, String aggregationType,
			String applicationScoreSubType) throws GOALClientException,
			ParseException, IOException {
		return runWithClient("/User/AggregatedActivities",
				new ClientRunner<List<? extends GOALAggregatedActivity>>() {
			@Override
			public List<? extends GOALAggregatedActivity> run(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doGetUserAggregatedActivities(client, userId, start, end,
						activityType, aggregationType, applicationScoreSubType);
			}
		});
	}

	/**
	 * start is required because it is always formatted. end and applicationScoreSubType are sent
	 * only when not null. Times go out as local time to whole seconds with no offset.
	 */
	private List<? extends GOALAggregatedActivity> doGetUserAggregatedActivities(
			HttpClient client, String userId, LocalDateTime start,
			LocalDateTime end, String activityType, String aggregationType,
			String applicationScoreSubType) throws HttpClientException,
			ParseException, IOException {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		client.addQueryParam("UserId", userId)
				.addQueryParam("ActivityType", activityType)
				.addQueryParam("AggregationType", aggregationType)
				.addQueryParam("SinceDateTime", start.toString("yyyy-MM-dd'T'HH:mm:ss"));
		if (end != null) {
			client.addQueryParam("UntilDateTime", end.toString("yyyy-MM-dd'T'HH:mm:ss"));
		}
		if (applicationScoreSubType != null) {
			client.addQueryParam("ApplicationScoreSubType", applicationScoreSubType);
		}
		// Only the request and the reading of the body are timed, not the JSON parsing.
		long startTimestamp = System.currentTimeMillis();
		String response = client.addHeader("GoalSessionId", sessionId).readString();
		long duration = System.currentTimeMillis() - startTimestamp;
		if (duration > LOG_DURATION_THRESHOLD) {
			logger.info("Duration of GOAL API call: " + client.getUrl() + ": " +
					duration + " ms");
		}
		try {
			List<GOALAggregatedActivity> reportedActivities =
					JsonMapper.parse(response, new TypeReference<List<GOALAggregatedActivity>>() {});
			if (reportedActivities.size() > LOG_REPORTED_ACTIVITY_COUNT_THRESHOLD) {
				logger.info("Reported activity count of GOAL API call: " + client.getUrl() +
						": " + reportedActivities.size());
			}
			return reportedActivities;
		} catch (ParseException ex) {
			logger.error("Can't parse response from GOAL API: " + client.getUrl() + ": "
					+ response + ": " + ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Returns the list of goals for a specified user.
	 * 
	 * @param userId the GOAL user ID
	 * @param startTime the start timestamp in the user's local time zone
	 * @param endTime the end timestamp in the user's local time zone
	 * @return the results returned by the GOAL API
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public List<GOALGoal> getUserGoals(String userId, LocalDateTime startTime,
			LocalDateTime endTime) throws GOALClientException, ParseException,
			IOException {
		return runWithClient("/User/Goals",
				new ClientRunner<List<GOALGoal>>() {
			@Override
			public List<GOALGoal> run(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doGetUserGoals(client, userId, startTime, endTime);
			}
		});
	}

	/**
	 * Both times are required here, unlike the aggregated activities call, where the end may be
	 * left out.
	 */
	private List<GOALGoal> doGetUserGoals(HttpClient client, String userId,
			LocalDateTime startTime, LocalDateTime endTime)
					throws HttpClientException, ParseException, IOException {
		return client.addHeader("GoalSessionId", sessionId)
				.addQueryParam("UserId", userId)
				.addQueryParam("SinceDateTime", startTime.toString("yyyy-MM-dd'T'HH:mm:ss"))
				.addQueryParam("UntilDateTime", endTime.toString("yyyy-MM-dd'T'HH:mm:ss"))
				.readJson(new TypeReference<List<GOALGoal>>() {});
	}

	/**
	 * Sets the goals for a specified user.
	 * 
	 * @param userId the GOAL user ID
	 * @param goals the goals
	 * @throws GOALClientException if a GOAL API error occurs
	 * @throws ParseException if the response from the GOAL service could not be
	 * parsed
	 * @throws IOException if a connection error occurs
	 */
	public void userSetGoals(String userId, List<? extends GOALGoal> goals)
			throws GOALClientException, ParseException, IOException {
		runWithClient("/User/SetGoals", new ClientRunner<Object>() {
			@Override
			public Object run(HttpClient client) throws HttpClientException,
					ParseException, IOException {
				doUserSetGoals(client, userId, goals);
				return null;
			}
		});
	}

	private void doUserSetGoals(HttpClient client, String userId,
			List<? extends GOALGoal> goals) throws HttpClientException,
			ParseException, IOException {
		// Connection errors are logged with the URL and rethrown unchanged. HTTP errors pass
		// through and become GOALClientException in runWithClient.
		try {
			client.setMethod("POST").addHeader("GoalSessionId", sessionId)
					.addQueryParam("UserId", userId)
					.writeJson(goals)
					.readString();
		} catch (IOException ex) {
			Logger logger = AppComponents.getLogger(getClass().getSimpleName());
			logger.info("Connection error at URL " + client.getUrl() + ": " +
					ex.getMessage());
			throw ex;
		}
	}

	/**
	 * Runs one request on a new HttpClient for baseUrl + path. The client is registered under the
	 * lock before the request so close() can abort it. HttpClientException is wrapped in
	 * GOALClientException.
	 */
	private <T> T runWithClient(String path, ClientRunner<T> runner)
			throws GOALClientException, ParseException, IOException {
		// Created outside the lock. If this GOAL client is already closed, it is closed at once
		// and the call fails with IOException before any request.
		HttpClient client = new HttpClient(baseUrl + path);
		synchronized (lock) {
			if (closed) {
				client.close();
				throw new IOException("Client closed");
			}
			clients.add(client);
		}
		try {
			return runner.run(client);
		} catch (HttpClientException ex) {
			throw new GOALClientException(ex);
		} finally {
			// After close() this client has already been closed and the list cleared, so nothing
			// more is done here.
			synchronized (lock) {
				if (!closed) {
					client.close();
					clients.remove(client);
				}
			}
		}
	}

	/**
	 * Cancels all ongoing calls and closes all connections. All subsequent API
	 * calls will be cancelled directly.
	 */
	public void close() {
		synchronized (lock) {
			if (closed) return;
			closed = true;
			for (HttpClient client : clients) {
				client.close();
			}
			clients.clear();
		}
	}

	/**
	 * Holds the request for one endpoint. runWithClient supplies the client and handles
	 * registration, closing and exception wrapping.
	 */
	private interface ClientRunner<T> {
		public T run(HttpClient client) throws HttpClientException,
				ParseException, IOException;
	}
}
