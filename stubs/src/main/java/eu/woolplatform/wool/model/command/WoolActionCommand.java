/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the command that gives an action to the app. */
package eu.woolplatform.wool.model.command;

import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.wool.model.WoolVariableString;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * &lt;&lt;action type="generic" value="open_link" url="..."&gt;&gt;: an action that the app
 * performs. Every attribute other than type and value is a string parameter, which may contain
 * variables.
 */
public class WoolActionCommand extends WoolCommand {
	private final String type;
	private final String value;
	private final Map<String,WoolVariableString> parameters;

	public WoolActionCommand(String type, String value,
			Map<String,WoolVariableString> parameters) {
		this.type = type;
		this.value = value;
		this.parameters = parameters;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Map<String,WoolVariableString> getParameters() {
		return parameters;
	}

	/**
	 * Returns a copy of this action with the variables in the parameters resolved.
	 */
	public WoolActionCommand resolve(Map<String,?> variables)
			throws EvaluationException {
		Map<String,WoolVariableString> resolved = new LinkedHashMap<>();
		for (Map.Entry<String,WoolVariableString> param : parameters.entrySet()) {
			resolved.put(param.getKey(), new WoolVariableString(
					param.getValue().resolve(variables)));
		}
		return new WoolActionCommand(type, value, resolved);
	}

	@Override
	public void collectReadVariables(Set<String> names) {
		for (WoolVariableString param : parameters.values()) {
			param.collectVariableNames(names);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("<<action type=\"" + type +
				"\" value=\"" + value + "\"");
		for (Map.Entry<String,WoolVariableString> param : parameters.entrySet()) {
			result.append(" ").append(param.getKey()).append("=\"")
					.append(param.getValue().getSource())
					.append("\"");
		}
		return result.append(">>").toString();
	}
}
