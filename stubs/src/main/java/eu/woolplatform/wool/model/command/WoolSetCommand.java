/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the command that assigns a variable. */
package eu.woolplatform.wool.model.command;

import eu.woolplatform.utils.expressions.Expression;

import java.util.Set;

/**
 * &lt;&lt;set $name = expression&gt;&gt;
 */
public class WoolSetCommand extends WoolCommand {
	private final String variableName;
	private final Expression expression;

	public WoolSetCommand(String variableName, Expression expression) {
		this.variableName = variableName;
		this.expression = expression;
	}

	public String getVariableName() {
		return variableName;
	}

	public Expression getExpression() {
		return expression;
	}

	@Override
	public void collectReadVariables(Set<String> names) {
		expression.collectVariableNames(names);
	}

	@Override
	public String toString() {
		return "<<set $" + variableName + " = " + expression + ">>";
	}
}
