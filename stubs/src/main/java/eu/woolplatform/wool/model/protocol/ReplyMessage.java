/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a reply option as sent to the dialogue screen. */
package eu.woolplatform.wool.model.protocol;

import java.util.List;

public class ReplyMessage {
	private final int replyId;
	private final DialogueStatement statement;
	private final boolean endsDialogue;
	private final List<DialogueAction> actions;

	/**
	 * @param statement the statement, or null for a reply without text
	 */
	public ReplyMessage(int replyId, DialogueStatement statement,
			boolean endsDialogue, List<DialogueAction> actions) {
		this.replyId = replyId;
		this.statement = statement;
		this.endsDialogue = endsDialogue;
		this.actions = actions;
	}

	public int getReplyId() {
		return replyId;
	}

	public DialogueStatement getStatement() {
		return statement;
	}

	public boolean isEndsDialogue() {
		return endsDialogue;
	}

	public List<DialogueAction> getActions() {
		return actions;
	}
}
