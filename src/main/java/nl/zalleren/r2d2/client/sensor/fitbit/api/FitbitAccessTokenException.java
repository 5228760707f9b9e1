/*
 * Checked exception for failures to get an access token, with a message and an optional cause.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.api;

/**
 * Access token retrieval exception.
 * 
 */
public class FitbitAccessTokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public FitbitAccessTokenException(String message) {
		super(message);
	}

	public FitbitAccessTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
