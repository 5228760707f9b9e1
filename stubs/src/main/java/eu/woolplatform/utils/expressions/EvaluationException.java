/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * error while evaluating an expression. */
package eu.woolplatform.utils.expressions;

public class EvaluationException extends Exception {
	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}

	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
