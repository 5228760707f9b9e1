package nl.zalleren.r2d2.client.project.paco.pharaon;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;

/**
 * Static getAccessToken exchanges an authorization code for a token. Instances use that token for
 * authenticated calls.
 */
public class PharaonApi {
	private static final String BASE_URL =
			"https://oauth-provider.example/api/v2";
	/**
	 * For the code exchange, OAuth requires this to match the redirect URI sent in the
	 * authorization request.
	 */
	private static final String REDIRECT_URI = 
			"https://app-server.example/r2d2/v6.0.1/oauth/project/pharaon/"
			+ "provider_callback";
	private static final String CLIENT_ID = "<CLIENT_ID>";

	private String accessToken;
	
	/**
	 * Constructs a new PharaonApi instance, authenticated with the provided
	 * access token.
	 * 
	 * @param accessToken the access token
	 */
	public PharaonApi(String accessToken) {
		this.accessToken = accessToken;
	}
	
	/**
	 * Retrieves an access token using the provided client secret and
	 * authorization code.
	 * 
	 * @param clientSecret the client secret
	 * @param code the authorization code
	 * @return the access token
	 * @throws HttpClientException if the HTTP request fails
	 * @throws ParseException if a parsing error occurs
	 * @throws IOException if an I/O error occurs
	 */
	public static PharaonAccessToken getAccessToken(String clientSecret,
			String code) throws HttpClientException, ParseException,
			IOException {
		// The finally block closes the connection even when writing the parameters or parsing the
		// JSON throws.
		HttpClient cl = new HttpClient(BASE_URL + "/oauth/token");
		try {
			cl.setMethod("POST");
			cl.writePostParam("grant_type", "authorization_code")
					.writePostParam("client_id", CLIENT_ID)
					.writePostParam("client_secret", clientSecret)
					.writePostParam("redirect_uri", REDIRECT_URI)
					.writePostParam("code", code);
			// Parses the body directly, without the Content-Type check that readResponse applies
			// in getUser.
			return cl.readJson(PharaonAccessToken.class);
		} finally {
			cl.close();
		}
	}
	
	/**
	 * Retrieves user account information.
	 * 
	 * @return the user information
	 * @throws PharaonApiException if the response to the API request is not in
	 * the expected format
	 * @throws HttpClientException if the HTTP request fails
	 * @throws ParseException if a parsing error occurs
	 * @throws IOException if an I/O error occurs
	 */
	public PharaonUser getUser() throws PharaonApiException,
			HttpClientException, ParseException, IOException {
		HttpClient cl = new HttpClient(BASE_URL + "/user");
		try {
			// The access token given to the constructor is sent on each request as a bearer token.
			cl.addHeader("Authorization", "Bearer " + accessToken);
			return readResponse(cl, PharaonUser.class);
		} finally {
			cl.close();
		}
	}
	
	/**
	 * Reads the response to the API request. Throws an exception if the
	 * response is not in the expected format.
	 * 
	 * @param cl the HTTP client to read the response
	 * @param type the type of object to parse from the JSON string
	 * @return the parsed object
	 * @throws PharaonApiException if the response is not in the expected format
	 * @throws HttpClientException if the HTTP request fails
	 * @throws ParseException if a parsing error occurs
	 * @throws IOException if an I/O error occurs
	 */
	@SuppressWarnings("SameParameterValue")
	private <T> T readResponse(HttpClient cl, Class<T> type)
			throws PharaonApiException, HttpClientException, ParseException,
			IOException {
		// Fails before reading the body when the response has no Content-Type header.
		String contentType = cl.getResponse().getHeaderField("Content-Type");
		if (contentType == null) {
			throw new PharaonApiException("Content-Type not found");
		}
		// Drops any parameters, so "application/json; charset=utf-8" becomes "application/json".
		// The comparison after that is exact and case-sensitive.
		int i = contentType.indexOf(';');
		if (i != -1) contentType = contentType.substring(0, i).trim();
		if (!contentType.equals("application/json")) {
			throw new PharaonApiException(
					"Expected Content-Type application/json, found: " +
									contentType);
		}
		return cl.readJson(type);
	}
}
