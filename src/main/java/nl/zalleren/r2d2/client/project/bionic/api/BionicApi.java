package nl.zalleren.r2d2.client.project.bionic.api;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClient;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Client of the Bionic platform. The user authorizes the app with OAuth 2.0 (authorization code
 * with PKCE): the app opens {@link #getAuthorizeUrl(String, String) getAuthorizeUrl()} and the
 * R2D2 server exchanges the returned code for the access token (see
 * R2D2Client.sensorBionicCreateLink). With the access token this client posts measured data.
 *
 * <p>The base URL of the platform, the client ID and the redirect URI are settings: they default
 * to the values below and can be changed with the static setters before use. The authorize URL is
 * {baseUrl}/oauth/authorize, data are posted to {baseUrl}/bsn/data.</p>
 */
public class BionicApi {
	public static final String DEFAULT_BASE_URL = "https://api.example/bionic";
	public static final String DEFAULT_CLIENT_ID = "YOUR_BIONIC_CLIENT_ID";
	public static final String DEFAULT_REDIRECT_URI =
			"exampleapp://app.example/bionic_callback";

	private static final Object LOCK = new Object();
	private static String baseUrl = DEFAULT_BASE_URL;
	private static String clientId = DEFAULT_CLIENT_ID;
	private static String redirectUri = DEFAULT_REDIRECT_URI;

	private static final SecureRandom random = new SecureRandom();

	private String accessToken;

	public BionicApi(String accessToken) {
		this.accessToken = accessToken;
	}

	public static String getBaseUrl() {
		synchronized (LOCK) {
			return baseUrl;
		}
	}

	/**
	 * Sets the base URL of the Bionic platform, without a trailing slash.
	 *
	 * @param baseUrl the base URL
	 */
	public static void setBaseUrl(String baseUrl) {
		synchronized (LOCK) {
			BionicApi.baseUrl = baseUrl.replaceAll("/+$", "");
		}
	}

	public static String getClientId() {
		synchronized (LOCK) {
			return clientId;
		}
	}

	public static void setClientId(String clientId) {
		synchronized (LOCK) {
			BionicApi.clientId = clientId;
		}
	}

	public static String getRedirectUri() {
		synchronized (LOCK) {
			return redirectUri;
		}
	}

	public static void setRedirectUri(String redirectUri) {
		synchronized (LOCK) {
			BionicApi.redirectUri = redirectUri;
		}
	}

	/**
	 * Generates a PKCE code verifier: 32 random bytes, base64url-encoded without padding (43
	 * characters).
	 *
	 * @return the code verifier
	 */
	public static String generateCodeVerifier() {
		byte[] bs = new byte[32];
		random.nextBytes(bs);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bs);
	}

	/**
	 * Generates a random state code for an authorization request: 16 random bytes as 32
	 * hexadecimal characters.
	 *
	 * @return the state code
	 */
	public static String generateState() {
		byte[] bs = new byte[16];
		random.nextBytes(bs);
		StringBuilder result = new StringBuilder();
		for (byte b : bs) {
			result.append(String.format("%02x", b & 0xff));
		}
		return result.toString();
	}

	/**
	 * Returns the URL of the authorization page, with the S256 code challenge of the specified
	 * code verifier.
	 *
	 * @param codeVerifier the code verifier
	 * @param state the state code
	 * @return the authorize URL
	 */
	public static String getAuthorizeUrl(String codeVerifier, String state) {
		String challenge;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
					digest.digest(codeVerifier.getBytes(
					StandardCharsets.US_ASCII)));
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException("SHA-256 not available: " +
					ex.getMessage(), ex);
		}
		return getBaseUrl() + "/oauth/authorize" +
				"?response_type=code" +
				"&client_id=" + urlEncode(getClientId()) +
				"&redirect_uri=" + urlEncode(getRedirectUri()) +
				"&code_challenge=" + urlEncode(challenge) +
				"&code_challenge_method=S256" +
				"&state=" + urlEncode(state);
	}

	private static String urlEncode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 not supported: " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Posts the data of a measured task (session) to the Bionic platform.
	 *
	 * @param task the task
	 * @throws HttpClientException if the platform returns an error response
	 * @throws ParseException if the response can't be parsed
	 * @throws IOException if a communication error occurs
	 */
	public void postBsnData(BionicTask task) throws HttpClientException,
			ParseException, IOException {
		HttpClient client = new HttpClient(getBaseUrl() + "/bsn/data");
		try {
			client.setMethod("POST")
					.addHeader("Authorization", "Bearer " + accessToken)
					.writeJson(task)
					.readString();
		} finally {
			client.close();
		}
	}
}
