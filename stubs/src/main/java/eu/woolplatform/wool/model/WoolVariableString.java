/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a dialogue text with variable references. */
package eu.woolplatform.wool.model;

import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.utils.expressions.Expression;
import eu.woolplatform.utils.expressions.ExpressionParser;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A text of a dialogue file: literal parts and references to variables ($name) or expressions
 * (${...}). The source is the text as written in the file.
 */
public class WoolVariableString {
	private final String source;
	private final List<Object> parts;

	/**
	 * Creates a string from its source text and the parts returned by
	 * {@link ExpressionParser#parseTemplate(String, boolean)
	 * ExpressionParser.parseTemplate()}.
	 */
	public WoolVariableString(String source, List<Object> parts) {
		this.source = source;
		this.parts = parts;
	}

	/**
	 * Creates a string of literal text only.
	 */
	public WoolVariableString(String text) {
		this.source = text;
		this.parts = text.isEmpty() ? Collections.emptyList() :
				Collections.singletonList(text);
	}

	public String getSource() {
		return source;
	}

	public boolean isPlainText() {
		for (Object part : parts) {
			if (part instanceof Expression)
				return false;
		}
		return true;
	}

	/**
	 * Returns the text with the variables resolved from the map (which may be null).
	 *
	 * @throws EvaluationException if an expression cannot be evaluated
	 */
	@SuppressWarnings("unchecked")
	public String resolve(Map<String,?> variables) throws EvaluationException {
		return ExpressionParser.evaluateTemplate(parts,
				(Map<String,Object>)variables);
	}

	/**
	 * Returns the text with the variables resolved from the map (which may be null). An
	 * evaluation error becomes a RuntimeException. The text of an executed node has no
	 * variables left, so evaluate(null) gives it.
	 */
	public String evaluate(Map<String,?> variables) {
		try {
			return resolve(variables);
		} catch (EvaluationException ex) {
			throw new RuntimeException("Can't evaluate text \"" + source +
					"\": " + ex.getMessage(), ex);
		}
	}

	public void collectVariableNames(Set<String> names) {
		for (Object part : parts) {
			if (part instanceof Expression)
				((Expression)part).collectVariableNames(names);
		}
	}

	@Override
	public String toString() {
		return source;
	}
}
