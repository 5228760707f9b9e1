/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the conditional command. */
package eu.woolplatform.wool.model.command;

import eu.woolplatform.utils.expressions.Expression;
import eu.woolplatform.wool.model.WoolNodeBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * &lt;&lt;if expr&gt;&gt; ... &lt;&lt;elseif expr&gt;&gt; ... &lt;&lt;else&gt;&gt; ...
 * &lt;&lt;endif&gt;&gt;: the body of the first clause whose condition is true, else the else
 * body (if any).
 */
public class WoolIfCommand extends WoolCommand {
	private final List<Clause> ifClauses = new ArrayList<>();
	private WoolNodeBody elseClause = null;

	public List<Clause> getIfClauses() {
		return ifClauses;
	}

	public void addIfClause(Clause clause) {
		ifClauses.add(clause);
	}

	public WoolNodeBody getElseClause() {
		return elseClause;
	}

	public void setElseClause(WoolNodeBody elseClause) {
		this.elseClause = elseClause;
	}

	@Override
	public List<WoolNodeBody> getChildBodies() {
		List<WoolNodeBody> result = new ArrayList<>();
		for (Clause clause : ifClauses) {
			result.add(clause.statement);
		}
		if (elseClause != null)
			result.add(elseClause);
		return result;
	}

	@Override
	public void collectReadVariables(Set<String> names) {
		for (Clause clause : ifClauses) {
			clause.expression.collectVariableNames(names);
			clause.statement.collectReadVariables(names);
		}
		if (elseClause != null)
			elseClause.collectReadVariables(names);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < ifClauses.size(); i++) {
			Clause clause = ifClauses.get(i);
			result.append(i == 0 ? "<<if " : "<<elseif ")
					.append(clause.expression).append(">>")
					.append(clause.statement);
		}
		if (elseClause != null)
			result.append("<<else>>").append(elseClause);
		return result.append("<<endif>>").toString();
	}

	public static class Clause {
		private final Expression expression;
		private final WoolNodeBody statement;

		public Clause(Expression expression, WoolNodeBody statement) {
			this.expression = expression;
			this.statement = statement;
		}

		public Expression getExpression() {
			return expression;
		}

		public WoolNodeBody getStatement() {
			return statement;
		}
	}
}
