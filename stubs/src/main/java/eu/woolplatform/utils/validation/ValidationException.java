/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * invalid input value. */
package eu.woolplatform.utils.validation;

public class ValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
