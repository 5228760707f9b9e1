/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * turns an executed node into the message for the dialogue screen. */
package eu.woolplatform.wool.model.protocol;

import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.model.WoolLoggedDialogue;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.WoolReply;
import eu.woolplatform.wool.model.WoolVariableString;
import eu.woolplatform.wool.model.command.WoolActionCommand;
import eu.woolplatform.wool.model.command.WoolCommand;
import eu.woolplatform.wool.model.command.WoolInputCommand;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointerInternal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DialogueMessageFactory {
	/**
	 * Creates the message for an executed node (see ActiveWoolDialogue). The logged dialogue
	 * of the result may be null.
	 */
	public static DialogueMessage generateDialogueMessage(ExecuteNodeResult result) {
		WoolNode node = result.getWoolNode();
		List<ReplyMessage> replies = new ArrayList<>();
		for (WoolReply reply : node.getBody().getReplies()) {
			replies.add(createReply(reply));
		}
		WoolLoggedDialogue logged = result.getLoggedDialogue();
		return new DialogueMessage(result.getDialogue().getDialogueName(),
				node.getTitle(), node.getHeader().getSpeaker(),
				createStatement(node.getBody()), replies,
				logged == null ? null : logged.getId(),
				logged == null ? 0 : result.getInteractionIndex());
	}

	private static ReplyMessage createReply(WoolReply reply) {
		DialogueStatement statement = null;
		if (reply.getStatement() != null)
			statement = createStatement(reply.getStatement());
		boolean ends = reply.getNodePointer() instanceof WoolNodePointerInternal &&
				((WoolNodePointerInternal)reply.getNodePointer()).isEndOfDialogue();
		List<DialogueAction> actions = new ArrayList<>();
		for (WoolCommand command : reply.getCommands()) {
			if (command instanceof WoolActionCommand)
				actions.add(createAction((WoolActionCommand)command));
		}
		return new ReplyMessage(reply.getReplyId(), statement, ends, actions);
	}

	private static DialogueStatement createStatement(WoolNodeBody body) {
		DialogueStatement statement = new DialogueStatement();
		for (WoolNodeBody.Segment segment : body.getSegments()) {
			if (segment instanceof WoolNodeBody.TextSegment) {
				statement.addSegment(new DialogueStatement.TextSegment(
						((WoolNodeBody.TextSegment)segment).getText().evaluate(null)));
				continue;
			}
			WoolCommand command = ((WoolNodeBody.CommandSegment)segment).getCommand();
			if (command instanceof WoolActionCommand) {
				statement.addSegment(new DialogueStatement.ActionSegment(
						createAction((WoolActionCommand)command)));
			} else if (command instanceof WoolInputCommand) {
				WoolInputCommand input = (WoolInputCommand)command;
				Map<String,Object> params = new LinkedHashMap<>();
				params.put("variableName", input.getVariableName());
				if (input.getMin() != null)
					params.put("min", input.getMin());
				if (input.getMax() != null)
					params.put("max", input.getMax());
				statement.addSegment(new DialogueStatement.InputSegment(
						input.getType(), params));
			}
		}
		return statement;
	}

	private static DialogueAction createAction(WoolActionCommand command) {
		Map<String,Object> params = new LinkedHashMap<>();
		for (Map.Entry<String,WoolVariableString> param :
				command.getParameters().entrySet()) {
			params.put(param.getKey(), param.getValue().evaluate(null));
		}
		return new DialogueAction(command.getType(), command.getValue(), params);
	}
}
