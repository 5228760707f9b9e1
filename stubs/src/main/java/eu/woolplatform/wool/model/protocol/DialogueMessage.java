/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * an executed node as sent to the dialogue screen. */
package eu.woolplatform.wool.model.protocol;

import java.util.List;

/**
 * An executed node for the screen: dialogue name, node title, speaker, statement, replies
 * (never null) and the logged dialogue ID and interaction index that identify the state when
 * the user replies (null and 0 if not logged).
 */
public class DialogueMessage {
	private final String dialogue;
	private final String node;
	private final String speaker;
	private final DialogueStatement statement;
	private final List<ReplyMessage> replies;
	private final String loggedDialogueId;
	private final int loggedInteractionIndex;

	public DialogueMessage(String dialogue, String node, String speaker,
			DialogueStatement statement, List<ReplyMessage> replies,
			String loggedDialogueId, int loggedInteractionIndex) {
		this.dialogue = dialogue;
		this.node = node;
		this.speaker = speaker;
		this.statement = statement;
		this.replies = replies;
		this.loggedDialogueId = loggedDialogueId;
		this.loggedInteractionIndex = loggedInteractionIndex;
	}

	public String getDialogue() {
		return dialogue;
	}

	public String getNode() {
		return node;
	}

	public String getSpeaker() {
		return speaker;
	}

	public DialogueStatement getStatement() {
		return statement;
	}

	public List<ReplyMessage> getReplies() {
		return replies;
	}

	public String getLoggedDialogueId() {
		return loggedDialogueId;
	}

	public int getLoggedInteractionIndex() {
		return loggedInteractionIndex;
	}
}
