/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the command that chooses a random part. */
package eu.woolplatform.wool.model.command;

import eu.woolplatform.wool.model.WoolNodeBody;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * &lt;&lt;random&gt;&gt; ... &lt;&lt;or&gt;&gt; ... &lt;&lt;endrandom&gt;&gt;: the body of one
 * clause, chosen at random.
 */
public class WoolRandomCommand extends WoolCommand {
	private final List<Clause> clauses = new ArrayList<>();

	public List<Clause> getClauses() {
		return clauses;
	}

	public void addClause(Clause clause) {
		clauses.add(clause);
	}

	@Override
	public List<WoolNodeBody> getChildBodies() {
		List<WoolNodeBody> result = new ArrayList<>();
		for (Clause clause : clauses) {
			result.add(clause.statement);
		}
		return result;
	}

	@Override
	public void collectReadVariables(Set<String> names) {
		for (Clause clause : clauses) {
			clause.statement.collectReadVariables(names);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("<<random>>");
		for (int i = 0; i < clauses.size(); i++) {
			if (i > 0)
				result.append("<<or>>");
			result.append(clauses.get(i).statement);
		}
		return result.append("<<endrandom>>").toString();
	}

	public static class Clause {
		private final WoolNodeBody statement;

		public Clause(WoolNodeBody statement) {
			this.statement = statement;
		}

		public WoolNodeBody getStatement() {
			return statement;
		}
	}
}
