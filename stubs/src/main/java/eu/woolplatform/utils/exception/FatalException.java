/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * checked exception. */
package eu.woolplatform.utils.exception;

public class FatalException extends Exception {
	private static final long serialVersionUID = 1L;

	public FatalException(String message) {
		super(message);
	}

	public FatalException(String message, Throwable cause) {
		super(message, cause);
	}
}
