package nl.zalleren.r2d2.client.project.paco.pharaon;

/**
 * Thrown when an API response is not in the expected format, such as a missing or non-JSON
 * Content-Type.
 */
public class PharaonApiException extends Exception {
	/**
	 * Constructs a new PharaonApiException with the provided error message.
	 * 
	 * @param msg the error message
	 */
	public PharaonApiException(String msg) {
		super(msg);
	}
	
	/**
	 * Constructs a new PharaonApiException with the provided error message and
	 * root cause exception.
	 * 
	 * @param msg the error message
	 * @param e the root cause exception
	 */
	public PharaonApiException(String msg, Throwable e) {
		super(msg, e);
	}
}
