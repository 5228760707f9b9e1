package nl.zalleren.r2d2.client.sensor.nokia.api;

/**
 * Exception thrown when an invalid authorization code is detected.
 */
public class NokiaAuthCodeException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Thrown by getAccessToken when the token endpoint answers with 401.
	 */
	public NokiaAuthCodeException(String message) {
		super(message);
	}
	
	public NokiaAuthCodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
