/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * a text with embedded variables and expressions. */
package eu.woolplatform.utils.expressions;

import eu.woolplatform.utils.exception.ParseException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A text in which "$name" is replaced by the value of a variable and "${expression}" by the
 * value of an expression (see {@link ExpressionParser}). A '$' that is not followed by a name
 * or '{' is plain text. Unset variables give an empty string.
 */
public class StringExpression implements Expression {
	private final String expression;
	private final List<Object> parts;

	public StringExpression(String expression) throws ParseException {
		this.expression = expression;
		this.parts = ExpressionParser.parseTemplate(expression, false);
	}

	/**
	 * Returns a Value with the resolved text. The variables map may be null.
	 */
	@Override
	public Value evaluate(Map<String,Object> variables)
			throws EvaluationException {
		return new Value(ExpressionParser.evaluateTemplate(parts, variables));
	}

	@Override
	public void collectVariableNames(Set<String> names) {
		for (Object part : parts) {
			if (part instanceof Expression)
				((Expression)part).collectVariableNames(names);
		}
	}

	@Override
	public String toString() {
		return expression;
	}
}
