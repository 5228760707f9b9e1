package nl.zalleren.r2d2.client.sensor.nokia.api;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.http.URLParameters;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Client for the Nokia API to obtain access tokens and retrieve
 * measurements.
 */
public class NokiaApi {
	/**
	 * Authorization and token requests go to the account host; measurement queries go to the API
	 * host.
	 */
	private final static String ACCOUNT_BASE_URL =
			"https://account.withings.com";
	private final static String API_BASE_URL =
			"https://wbsapi.withings.net";
	
	private final static String LOGTAG = NokiaApi.class.getSimpleName();
	
	private String clientId;
	private String consumerSecret;
	private String accessToken;
	
	/**
	 * Creates a new Nokia API client object.
	 *
	 * @param clientId the access key provided by Nokia for queries to the Auth
	 * API.
	 * @param consumerSecret the consumer secret provided by Nokia for queries
	 * to the Auth API.
	 * @param accessToken the access token for using the Nokia API. This can be
	 * null.
	 */
	public NokiaApi(String clientId, String consumerSecret, String accessToken) {
		this.clientId = clientId;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
	}
	
	/**
	 * Returns the Nokia authorization URL for the specified scopes and redirect
	 * URI. When the user accesses the authorization URL, the user will be asked
	 * if they will grant permission. After granting or denying the user is
	 * redirected to the redirect URI, including the authorization code (in case
	 * of success).
	 *
	 * @param clientId the access key provided by Nokia for queries to the Auth
	 * API.
	 * @param scopes the OAuth2 scopes of the data that will be accessed.
	 * @param redirectUri the redirect URI, i.e. the URI the user will be
	 * redirected to after confirming or denying access.
	 * @param state a random string used to protect against cross-site request
	 * forgery. Can be used to store additional information.
	 * @return the Nokia authorization URL.
	 */
	public static String getAuthorizeUrl(String clientId, List<String> scopes,
			String redirectUri, String state) {
		// LinkedHashMap keeps insertion order, so the URL lists the parameters in the order they
		// are put here.
		Map<String,String> params = new LinkedHashMap<>();
		params.put("response_type", "code");
		params.put("client_id", clientId);
		params.put("state", state);
		
		// Scopes are joined with commas, e.g. ["a", "b"] gives "a,b". An empty list gives an empty
		// scope value.
		String scopeStr = "";
		for (String scope : scopes) {
			if (scopeStr.length() > 0) scopeStr += ",";
			scopeStr += scope;
		}
		params.put("scope", scopeStr);
		
		params.put("redirect_uri", redirectUri);
		return ACCOUNT_BASE_URL + "/oauth2_user/authorize2?" +
				URLParameters.getParameterString(params);
	}
	
	/**
	 * Retrieves an access token with the provided authorization code and
	 * implicitly sets it for this object.
	 * 
	 * @param authorizationCode the Nokia authorization code.
	 * @param redirectUri the Nokia authorization redirect URI. This should be
	 * exactly the same URI as was used to get the authorization code.
	 * @return the access token.
	 * @throws NokiaAuthCodeException if the authorization code is invalid.
	 * @throws HttpClientException if there is an error during the request.
	 * @throws ParseException if the response cannot be parsed.
	 * @throws IOException if an error occurs while reading the response.
	 */
	public NokiaAccessToken getAccessToken(String authorizationCode,
			String redirectUri) throws NokiaAuthCodeException,
			HttpClientException, ParseException, IOException {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// A new HTTP client is made for each request and always closed in the finally block.
		HttpClient client = new HttpClient(ACCOUNT_BASE_URL + "/oauth2/token");
		NokiaAccessToken result;
		try {
			result = client.setMethod("POST")
					.writePostParam("grant_type", "authorization_code")
					.writePostParam("client_id", clientId)
					.writePostParam("client_secret", consumerSecret)
					.writePostParam("code", authorizationCode)
					.writePostParam("redirect_uri", redirectUri)
					.readJson(NokiaAccessToken.class);
		} catch (HttpClientException e) {
			// Only 401 maps to NokiaAuthCodeException; any other HTTP error is rethrown unchanged.
			if (e.getStatusCode() == 401) {
				logger.error("Get access token failed, probably invalid " +
						"authorization code: " + e.getMessage());
				throw new NokiaAuthCodeException("Get access token failed, " +
						"probably invalid authorization code", e);
			} else {
				throw e;
			}
		} finally {
			client.close();
		}
		// The token is stored only after a successful response; if the request fails, the previous
		// token stays.
		accessToken = result.getAccessToken();
		return result;
	}
	
	/**
	 * Retrieves and implicitly sets a new access token with the provided
	 * refresh token.
	 * 
	 * @param refreshToken the Nokia refresh token.
	 * @return the access token.
	 * @throws NokiaRefreshTokenException if the refresh token is invalid.
	 * @throws HttpClientException if there is an error during the request.
	 * @throws ParseException if the response cannot be parsed.
	 * @throws IOException if an error occurs while reading the response.
	 */
	public NokiaAccessToken refreshAccessToken(String refreshToken)
			throws NokiaRefreshTokenException, HttpClientException,
			ParseException, IOException {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		HttpClient client = new HttpClient(ACCOUNT_BASE_URL + "/oauth2/token");
		NokiaAccessToken result;
		try {
			result = client.setMethod("POST")
					.writePostParam("grant_type", "refresh_token")
					.writePostParam("client_id", clientId)
					.writePostParam("client_secret", consumerSecret)
					.writePostParam("refresh_token", refreshToken)
					.readJson(NokiaAccessToken.class);
		} catch (HttpClientException e) {
			// Only 401 maps to NokiaRefreshTokenException; any other HTTP error is rethrown
			// unchanged.
			if (e.getStatusCode() == 401) {
				logger.error("Refresh access token failed, probably invalid " +
						"refresh token: " + e.getMessage());
				throw new NokiaRefreshTokenException("Refresh access token " +
						"failed, probably invalid refresh token", e);
			} else {
				throw e;
			}
		} finally {
			client.close();
		}
		// The token is stored only after a successful response; if the request fails, the previous
		// token stays.
		accessToken = result.getAccessToken();
		return result;
	}
	
	/**
	 * Returns measurements from the Nokia servers.
	 *
	 * @param measureType the type of the measurements. This can be null to get
	 * all types.
	 * @param category the category of the measurements.
	 * @param startDate the start date of the measurements. This is optional and
	 * can be null.
	 * @param endDate the end date of the measurements. This is optional and can
	 * be null.
	 * @return the measurements retrieved.
	 * @throws NokiaAccessTokenException if the access token is invalid.
	 * @throws NokiaInsufficientScopeException if the user did not authorize all the
	 * necessary scopes.
	 * @throws HttpClientException if an HTTP protocol or connection error
	 * occurs.
	 * @throws ParseException if the response cannot be parsed.
	 * @throws IOException if an error occurs while reading the response.
	 */
	public NokiaGetMeasResult getMeas(final NokiaMeasureType measureType,
			final NokiaMeasureCategory category, final DateTime startDate,
			final DateTime endDate) throws NokiaAccessTokenException,
			NokiaInsufficientScopeException, HttpClientException,
			ParseException, IOException {
		NokiaGetMeasResult result = query("/measure",
				new QueryRunner<NokiaGetMeasResult>() {
			@Override
			public NokiaGetMeasResult runQuery(HttpClient client)
					throws HttpClientException, ParseException, IOException {
				return doGetMeas(client, measureType, category, startDate,
						endDate);
			}
		});
		// query() handles HTTP error codes. This also maps a 401 or 403 status inside the parsed
		// body to the same exceptions.
		if (result.getStatus() == 401) {
			AppComponents.getLogger(LOGTAG).info("401 Unauthorized, probably " +
					"invalid access token");
			throw new NokiaAccessTokenException("Invalid access token");
		}
		if (result.getStatus() == 403) {
			AppComponents.getLogger(LOGTAG).info("403 Forbidden, probably " +
					"insufficient scope");
			throw new NokiaInsufficientScopeException("Insufficient scope");
		}
		return result;
	}
	
	private NokiaGetMeasResult doGetMeas(HttpClient client,
			NokiaMeasureType measureType, NokiaMeasureCategory category,
			DateTime startDate, DateTime endDate) throws HttpClientException,
			ParseException, IOException {
		client.addQueryParam("action", "getmeas");
		// meastype is left out when measureType is null, which is how all types are requested.
		if (measureType != null) {
			client.addQueryParam("meastype",
					Integer.toString(measureType.code()));
		}
		
		// category is required; a null category throws NullPointerException here.
		client.addQueryParam("category", Integer.toString(category.code()));
		
		// Dates are sent as whole seconds, e.g. 1500000000123 ms becomes 1500000000, so the
		// milliseconds are dropped.
		if (startDate != null) {
			client.addQueryParam("startdate",
					Long.toString(startDate.getMillis() / 1000));
		}
		if (endDate != null) {
			client.addQueryParam("enddate",
					Long.toString(endDate.getMillis() / 1000));
		}
		
		return client.readJson(NokiaGetMeasResult.class);
	}
	
	/**
	 * Lets query() own the client lifecycle, the token parameter and the error mapping, while each
	 * call adds only its own parameters.
	 */
	private interface QueryRunner<T> {
		public T runQuery(HttpClient client) throws HttpClientException,
				ParseException, IOException;
	}
	
	private <T> T query(String path, QueryRunner<T> query)
			throws NokiaAccessTokenException, NokiaInsufficientScopeException,
			HttpClientException, ParseException, IOException {
		HttpClient client = new HttpClient(API_BASE_URL + path);
		try {
			// The token is added before the runner adds its own parameters.
			client.addQueryParam("access_token", accessToken);
			return query.runQuery(client);
		} catch (HttpClientException e) {
			// HTTP 401 and 403 become typed exceptions; any other HTTP error is rethrown as is.
			if (e.getStatusCode() == 401) {
				AppComponents.getLogger(LOGTAG).info("401 Unauthorized, " +
						"probably invalid access token: " +
						e.getErrorContent());
				throw new NokiaAccessTokenException("Invalid access token", e);
			} else if (e.getStatusCode() == 403) {
				AppComponents.getLogger(LOGTAG).info("403 Forbidden, " +
						"probably insufficient scope: " + e.getErrorContent());
				throw new NokiaInsufficientScopeException("Insufficient scope",
						e);
			}
			throw e;
		} finally {
			client.close();
		}
	}
}
