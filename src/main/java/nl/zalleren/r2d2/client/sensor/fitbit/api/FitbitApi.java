package nl.zalleren.r2d2.client.sensor.fitbit.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Fitbit Web API functions that run in the app. The authorization code that the user grants is
 * exchanged for tokens by the R2D2 server (R2D2Client.sensorFitbitCreateLink).
 */
public class FitbitApi {
	public static final String AUTHORIZE_URL =
			"https://www.fitbit.com/oauth2/authorize";

	/**
	 * Returns the URL of the Fitbit authorization page (OAuth 2.0 authorization code grant).
	 *
	 * @param clientId the client ID of the app
	 * @param scopes the requested scopes, e.g. "activity", "sleep"
	 * @param redirectUri the redirect URI
	 * @param state the state code that the redirect returns
	 * @return the authorize URL
	 */
	public static String getAuthorizeUrl(String clientId, List<String> scopes,
			String redirectUri, String state) {
		return AUTHORIZE_URL +
				"?response_type=code" +
				"&client_id=" + urlEncode(clientId) +
				"&redirect_uri=" + urlEncode(redirectUri) +
				"&scope=" + urlEncode(String.join(" ", scopes)) +
				"&state=" + urlEncode(state);
	}

	private static String urlEncode(String s) {
		try {
			// URLEncoder writes a space as "+"; the query needs "%20"
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException("UTF-8 not supported: " +
					ex.getMessage(), ex);
		}
	}
}
