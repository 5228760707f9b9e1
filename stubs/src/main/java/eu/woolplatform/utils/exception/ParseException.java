/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * checked exception. */
package eu.woolplatform.utils.exception;

public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
