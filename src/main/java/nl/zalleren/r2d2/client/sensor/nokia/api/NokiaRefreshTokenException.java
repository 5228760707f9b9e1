/*
 * Checked exception raised when a Nokia access token cannot be refreshed, optionally wrapping the
 * underlying cause.
 */
package nl.zalleren.r2d2.client.sensor.nokia.api;

/**
 * Exception while refreshing a Nokia access token.
 */
public class NokiaRefreshTokenException extends Exception {
	private static final long serialVersionUID = 1L;

	public NokiaRefreshTokenException(String message) {
		super(message);
	}

	public NokiaRefreshTokenException(String message, Throwable cause) {
		super(message, cause);
	}

}
