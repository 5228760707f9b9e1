/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * an executed node with its dialogue and log position. */
package eu.woolplatform.wool.execution;

import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolLoggedDialogue;
import eu.woolplatform.wool.model.WoolNode;

/**
 * The result of executing a node: the dialogue, the executed node, and the logged dialogue
 * with the index of the interaction that logged the node (null and 0 when nothing is logged).
 */
public class ExecuteNodeResult {
	private final WoolDialogue dialogue;
	private final WoolNode woolNode;
	private final WoolLoggedDialogue loggedDialogue;
	private final int interactionIndex;

	public ExecuteNodeResult(WoolDialogue dialogue, WoolNode woolNode,
			WoolLoggedDialogue loggedDialogue, int interactionIndex) {
		this.dialogue = dialogue;
		this.woolNode = woolNode;
		this.loggedDialogue = loggedDialogue;
		this.interactionIndex = interactionIndex;
	}

	public WoolDialogue getDialogue() {
		return dialogue;
	}

	public WoolNode getWoolNode() {
		return woolNode;
	}

	public WoolLoggedDialogue getLoggedDialogue() {
		return loggedDialogue;
	}

	public int getInteractionIndex() {
		return interactionIndex;
	}
}
