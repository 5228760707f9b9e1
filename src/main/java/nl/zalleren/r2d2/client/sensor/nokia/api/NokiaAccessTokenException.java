package nl.zalleren.r2d2.client.sensor.nokia.api;

/**
 * Exception thrown when an invalid access token is detected.
 */
public class NokiaAccessTokenException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Thrown by NokiaApi for an HTTP 401 or a 401 status in the body of a measure result.
	 */
	public NokiaAccessTokenException(String message) {
		super(message);
	}
	
	public NokiaAccessTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
