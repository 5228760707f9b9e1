/*
 * Checked exception that only forwards a message and an optional cause to Exception, adding no
 * fields or behaviour of its own.
 */
package nl.zalleren.wool.agent.userservice.exception;

public class DialogueRepresentationNotFoundException extends Exception {
	private static final long serialVersionUID = -3386674413983132192L;

	public DialogueRepresentationNotFoundException(String message) {
		super(message);
	}

	public DialogueRepresentationNotFoundException(String message,
			Throwable cause) {
		super(message, cause);
	}
}
