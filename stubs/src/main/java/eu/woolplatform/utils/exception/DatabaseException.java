/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * checked exception. */
package eu.woolplatform.utils.exception;

public class DatabaseException extends Exception {
	private static final long serialVersionUID = 1L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}
}
