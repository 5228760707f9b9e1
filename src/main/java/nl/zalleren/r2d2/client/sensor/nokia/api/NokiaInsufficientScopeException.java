package nl.zalleren.r2d2.client.sensor.nokia.api;

/**
 * Exception thrown when an insufficient scope is detected.
 */
public class NokiaInsufficientScopeException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Thrown by NokiaApi for an HTTP 403 or a 403 status in a measure result.
	 */
	public NokiaInsufficientScopeException(String message) {
		super(message);
	}
	
	public NokiaInsufficientScopeException(String message, Throwable cause) {
		super(message, cause);
	}
}
