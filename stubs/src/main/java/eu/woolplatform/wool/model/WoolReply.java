/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a reply option of a dialogue node. */
package eu.woolplatform.wool.model;

import eu.woolplatform.wool.model.command.WoolCommand;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A reply: its ID (unique within the node), its statement (null for a reply without text,
 * shown as a "continue" button), the node it leads to and the commands (set, action) that are
 * done when the user chooses it.
 */
public class WoolReply {
	private final int replyId;
	private final WoolNodeBody statement;
	private final WoolNodePointer nodePointer;
	private final List<WoolCommand> commands;

	public WoolReply(int replyId, WoolNodeBody statement,
			WoolNodePointer nodePointer, List<WoolCommand> commands) {
		this.replyId = replyId;
		this.statement = statement;
		this.nodePointer = nodePointer;
		this.commands = commands == null ? new ArrayList<>() : commands;
	}

	public int getReplyId() {
		return replyId;
	}

	public WoolNodeBody getStatement() {
		return statement;
	}

	public WoolNodePointer getNodePointer() {
		return nodePointer;
	}

	public List<WoolCommand> getCommands() {
		return commands;
	}

	public void collectReadVariables(Set<String> names) {
		if (statement != null)
			statement.collectReadVariables(names);
		for (WoolCommand command : commands) {
			command.collectReadVariables(names);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("[[");
		if (statement != null)
			result.append(statement);
		result.append("|").append(nodePointer);
		if (!commands.isEmpty()) {
			result.append("|");
			for (WoolCommand command : commands) {
				result.append(command);
			}
		}
		return result.append("]]").toString();
	}
}
