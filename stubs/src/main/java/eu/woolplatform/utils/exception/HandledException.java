/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * checked exception for an error that has already been handled (e.g. logged). */
package eu.woolplatform.utils.exception;

public class HandledException extends Exception {
	private static final long serialVersionUID = 1L;

	public HandledException() {
	}
}
