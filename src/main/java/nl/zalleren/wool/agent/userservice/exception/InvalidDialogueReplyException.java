/*
 * Checked exception that passes its message and optional cause straight to Exception, with no
 * extra state or logic.
 */
package nl.zalleren.wool.agent.userservice.exception;

public class InvalidDialogueReplyException extends Exception {
	private static final long serialVersionUID = 1987476926304416075L;

	public InvalidDialogueReplyException(String message) {
		super(message);
	}

	public InvalidDialogueReplyException(String message, Throwable cause) {
		super(message, cause);
	}
}
