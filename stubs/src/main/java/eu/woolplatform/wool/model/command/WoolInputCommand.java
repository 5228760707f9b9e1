/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the input field of a reply. */
package eu.woolplatform.wool.model.command;

import java.util.Set;

/**
 * &lt;&lt;input type="text" variable="$name" min="1" max="20"&gt;&gt; in a reply statement: an
 * input field whose (trimmed) content is stored in the variable. Type is "text" (min/max
 * length) or "numeric" (min/max value); min and max may be null.
 */
public class WoolInputCommand extends WoolCommand {
	public static final String TYPE_TEXT = "text";
	public static final String TYPE_NUMERIC = "numeric";

	private final String type;
	private final String variableName;
	private final Integer min;
	private final Integer max;

	public WoolInputCommand(String type, String variableName, Integer min,
			Integer max) {
		this.type = type;
		this.variableName = variableName;
		this.min = min;
		this.max = max;
	}

	public String getType() {
		return type;
	}

	public String getVariableName() {
		return variableName;
	}

	public Integer getMin() {
		return min;
	}

	public Integer getMax() {
		return max;
	}

	@Override
	public void collectReadVariables(Set<String> names) {
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("<<input type=\"" + type +
				"\" variable=\"$" + variableName + "\"");
		if (min != null)
			result.append(" min=\"").append(min).append("\"");
		if (max != null)
			result.append(" max=\"").append(max).append("\"");
		return result.append(">>").toString();
	}
}
