/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * an action that the app performs, as sent to the dialogue screen. */
package eu.woolplatform.wool.model.protocol;

import java.util.LinkedHashMap;
import java.util.Map;

public class DialogueAction {
	private final String type;
	private final String value;
	private final Map<String,Object> parameters;

	public DialogueAction(String type, String value,
			Map<String,Object> parameters) {
		this.type = type;
		this.value = value;
		this.parameters = parameters == null ? new LinkedHashMap<>() : parameters;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public Map<String,Object> getParameters() {
		return parameters;
	}

	@Override
	public String toString() {
		return type + ":" + value + parameters;
	}
}
