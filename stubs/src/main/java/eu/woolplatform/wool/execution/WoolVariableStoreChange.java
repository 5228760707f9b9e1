/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a change of a variable store, as reported to its listeners. */
package eu.woolplatform.wool.execution;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;

public abstract class WoolVariableStoreChange {
	private final DateTime time;

	protected WoolVariableStoreChange(DateTime time) {
		this.time = time;
	}

	public DateTime getTime() {
		return time;
	}

	/**
	 * Variables were set to new values (name to value; a value may be null).
	 */
	public static class Put extends WoolVariableStoreChange {
		private final Map<String,Object> variables;

		public Put(Map<String,?> variables, DateTime time) {
			super(time);
			this.variables = new LinkedHashMap<>(variables);
		}

		public Map<String,?> getVariables() {
			return variables;
		}
	}

	/**
	 * Variables were removed.
	 */
	public static class Remove extends WoolVariableStoreChange {
		private final Collection<String> variableNames;

		public Remove(Collection<String> variableNames, DateTime time) {
			super(time);
			this.variableNames = new ArrayList<>(variableNames);
		}

		public Collection<String> getVariableNames() {
			return variableNames;
		}
	}

	/**
	 * All variables were removed.
	 */
	public static class Clear extends WoolVariableStoreChange {
		public Clear(DateTime time) {
			super(time);
		}
	}
}
