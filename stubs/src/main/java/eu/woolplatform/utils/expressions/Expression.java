/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * a parsed expression (see ExpressionParser). */
package eu.woolplatform.utils.expressions;

import java.util.Map;
import java.util.Set;

public interface Expression {
	/**
	 * Evaluates the expression. The map gives the variable values (name without '$'); it may be
	 * null, then every variable is null.
	 */
	Value evaluate(Map<String,Object> variables) throws EvaluationException;

	/**
	 * Adds the names of the variables that this expression reads.
	 */
	void collectVariableNames(Set<String> names);
}
