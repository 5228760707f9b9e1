/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * error of the dialogue engine. */
package eu.woolplatform.wool.exception;

public class WoolException extends Exception {
	private static final long serialVersionUID = 1L;

	public enum Type {
		AGENT_NOT_FOUND,
		DIALOGUE_NOT_FOUND,
		NODE_NOT_FOUND,
		INTERACTION_NOT_FOUND,
		REPLY_NOT_FOUND
	}

	private final Type type;

	public WoolException(Type type, String message) {
		super(message);
		this.type = type;
	}

	public Type getType() {
		return type;
	}
}
