/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the engine that runs one dialogue. */
package eu.woolplatform.wool.execution;

import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolDialogueDescription;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.WoolNodeHeader;
import eu.woolplatform.wool.model.WoolReply;
import eu.woolplatform.wool.model.WoolVariableString;
import eu.woolplatform.wool.model.command.WoolActionCommand;
import eu.woolplatform.wool.model.command.WoolCommand;
import eu.woolplatform.wool.model.command.WoolIfCommand;
import eu.woolplatform.wool.model.command.WoolInputCommand;
import eu.woolplatform.wool.model.command.WoolRandomCommand;
import eu.woolplatform.wool.model.command.WoolSetCommand;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointer;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointerInternal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.joda.time.DateTime;

/**
 * Runs one dialogue against a variable store. The current node is a node of the dialogue
 * definition. Executing a node gives a new node, the definition stays unchanged: set commands
 * are done, if and random commands are replaced by the chosen clause, variables in texts and
 * action parameters are resolved, and the replies to offer are collected (their set commands
 * are done when the reply is chosen).
 */
public class ActiveWoolDialogue {
	private final WoolDialogueDescription description;
	private final WoolDialogue dialogue;
	private WoolVariableStore variableStore = new WoolVariableStore();
	private WoolNode currentNode = null;
	private final Random random = new Random();

	public ActiveWoolDialogue(WoolDialogueDescription description,
			WoolDialogue dialogue) {
		this.description = description;
		this.dialogue = dialogue;
	}

	public WoolDialogueDescription getDialogueDescription() {
		return description;
	}

	public WoolDialogue getDialogueDefinition() {
		return dialogue;
	}

	public String getDialogueName() {
		return dialogue.getDialogueName();
	}

	public WoolVariableStore getWoolVariableStore() {
		return variableStore;
	}

	public void setWoolVariableStore(WoolVariableStore variableStore) {
		this.variableStore = variableStore;
	}

	public WoolNode getCurrentNode() {
		return currentNode;
	}

	/**
	 * Sets the current node without executing it.
	 */
	public void setCurrentNode(WoolNode currentNode) {
		this.currentNode = currentNode;
	}

	/**
	 * Starts the dialogue at the specified node, or at the start node if startNodeId is null,
	 * and returns the executed node.
	 */
	public WoolNode startDialogue(String startNodeId, DateTime time)
			throws EvaluationException, WoolException {
		WoolNode node = startNodeId == null ? dialogue.getStartNode() :
				dialogue.getNodeById(startNodeId);
		if (node == null) {
			throw new WoolException(WoolException.Type.NODE_NOT_FOUND,
					"Node \"" + (startNodeId == null ? WoolDialogue.START_NODE_ID :
					startNodeId) + "\" not found in dialogue \"" +
					getDialogueName() + "\"");
		}
		currentNode = node;
		return executeNode(node, time);
	}

	/**
	 * Returns the text of a reply of the current node as the user gave it: variables resolved
	 * and an input field replaced by the value of its variable. Returns "" for a reply without
	 * text and null if the reply does not exist.
	 */
	public String getUserStatementFromReplyId(int replyId) {
		WoolReply reply = findReply(replyId);
		if (reply == null)
			return null;
		if (reply.getStatement() == null)
			return "";
		StringBuilder result = new StringBuilder();
		for (WoolNodeBody.Segment segment : reply.getStatement().getSegments()) {
			if (segment instanceof WoolNodeBody.TextSegment) {
				WoolVariableString text = ((WoolNodeBody.TextSegment)segment).getText();
				try {
					result.append(text.resolve(variableStore.asMap()));
				} catch (EvaluationException ex) {
					result.append(text.getSource());
				}
			} else {
				WoolCommand command = ((WoolNodeBody.CommandSegment)segment).getCommand();
				if (command instanceof WoolInputCommand) {
					Object value = variableStore.getValue(
							((WoolInputCommand)command).getVariableName());
					if (value != null)
						result.append(value);
				}
			}
		}
		return normalizeSpace(result.toString()).trim();
	}

	/**
	 * Performs the commands of a reply of the current node (set commands with the specified
	 * time) and returns where the reply leads to.
	 */
	public WoolNodePointer processReplyAndGetNodePointer(int replyId, DateTime time)
			throws EvaluationException, WoolException {
		WoolReply reply = findReply(replyId);
		if (reply == null) {
			throw new WoolException(WoolException.Type.REPLY_NOT_FOUND,
					"Reply " + replyId + " not found in node \"" +
					(currentNode == null ? null : currentNode.getTitle()) +
					"\" of dialogue \"" + getDialogueName() + "\"");
		}
		for (WoolCommand command : reply.getCommands()) {
			if (command instanceof WoolSetCommand)
				executeSetCommand((WoolSetCommand)command, time);
		}
		return reply.getNodePointer();
	}

	/**
	 * Moves to the node of the pointer and returns it executed, or returns null if the pointer
	 * is the end of the dialogue.
	 */
	public WoolNode progressDialogue(WoolNodePointerInternal pointer, DateTime time)
			throws EvaluationException, WoolException {
		if (pointer.isEndOfDialogue()) {
			currentNode = null;
			return null;
		}
		WoolNode node = dialogue.getNodeById(pointer.getNodeId());
		if (node == null) {
			throw new WoolException(WoolException.Type.NODE_NOT_FOUND,
					"Node \"" + pointer.getNodeId() + "\" not found in dialogue \"" +
					getDialogueName() + "\"");
		}
		currentNode = node;
		return executeNode(node, time);
	}

	/**
	 * Makes the node current and returns it executed.
	 */
	public WoolNode executeWoolNode(WoolNode node, DateTime time)
			throws EvaluationException {
		currentNode = node;
		return executeNode(node, time);
	}

	/**
	 * Returns the node executed, without making it current. The node need not be part of the
	 * dialogue.
	 */
	public WoolNode executeWoolNodeStateless(WoolNode node)
			throws EvaluationException {
		return executeNode(node, new DateTime());
	}

	/**
	 * Stores the values of input replies in the variable store, as one reported change.
	 */
	public void storeReplyInput(Map<String,?> input, DateTime time) {
		variableStore.setValues(input, true, time);
	}

	private WoolReply findReply(int replyId) {
		if (currentNode == null)
			return null;
		return currentNode.getBody().findReplyById(replyId);
	}

	private WoolNode executeNode(WoolNode node, DateTime time)
			throws EvaluationException {
		WoolNodeBody body = new WoolNodeBody();
		executeBody(node.getBody(), body, time);
		return new WoolNode(new WoolNodeHeader(node.getHeader()),
				normalizeText(body));
	}

	private void executeBody(WoolNodeBody body, WoolNodeBody target,
			DateTime time) throws EvaluationException {
		for (WoolNodeBody.Segment segment : body.getSegments()) {
			if (segment instanceof WoolNodeBody.TextSegment) {
				WoolVariableString text = ((WoolNodeBody.TextSegment)segment).getText();
				target.addSegment(new WoolNodeBody.TextSegment(new WoolVariableString(
						text.resolve(variableStore.asMap()))));
				continue;
			}
			WoolCommand command = ((WoolNodeBody.CommandSegment)segment).getCommand();
			if (command instanceof WoolSetCommand) {
				executeSetCommand((WoolSetCommand)command, time);
			} else if (command instanceof WoolIfCommand) {
				WoolIfCommand ifCommand = (WoolIfCommand)command;
				WoolNodeBody chosen = ifCommand.getElseClause();
				for (WoolIfCommand.Clause clause : ifCommand.getIfClauses()) {
					if (clause.getExpression().evaluate(variableStore.asMap())
							.asBoolean()) {
						chosen = clause.getStatement();
						break;
					}
				}
				if (chosen != null)
					executeBody(chosen, target, time);
			} else if (command instanceof WoolRandomCommand) {
				List<WoolRandomCommand.Clause> clauses =
						((WoolRandomCommand)command).getClauses();
				if (!clauses.isEmpty()) {
					executeBody(clauses.get(random.nextInt(clauses.size()))
							.getStatement(), target, time);
				}
			} else if (command instanceof WoolActionCommand) {
				target.addSegment(new WoolNodeBody.CommandSegment(
						((WoolActionCommand)command).resolve(variableStore.asMap())));
			} else {
				target.addSegment(segment);
			}
		}
		for (WoolReply reply : body.getReplies()) {
			target.addReply(executeReply(reply, time));
		}
	}

	private WoolReply executeReply(WoolReply reply, DateTime time)
			throws EvaluationException {
		WoolNodeBody statement = null;
		if (reply.getStatement() != null) {
			statement = new WoolNodeBody();
			executeBody(reply.getStatement(), statement, time);
			normalizeText(statement);
		}
		List<WoolCommand> commands = new ArrayList<>();
		for (WoolCommand command : reply.getCommands()) {
			if (command instanceof WoolActionCommand) {
				commands.add(((WoolActionCommand)command).resolve(
						variableStore.asMap()));
			} else {
				commands.add(command);
			}
		}
		return new WoolReply(reply.getReplyId(), statement,
				reply.getNodePointer(), commands);
	}

	private void executeSetCommand(WoolSetCommand command, DateTime time)
			throws EvaluationException {
		Object value = command.getExpression().evaluate(variableStore.asMap())
				.getValue();
		variableStore.setValue(command.getVariableName(), value, true, time);
	}

	/**
	 * Merges adjacent text segments, collapses white space and trims the text at the start
	 * and end of the body. Empty text segments are left out.
	 */
	private static WoolNodeBody normalizeText(WoolNodeBody body) {
		List<WoolNodeBody.Segment> segments = new ArrayList<>();
		StringBuilder text = null;
		for (WoolNodeBody.Segment segment : body.getSegments()) {
			if (segment instanceof WoolNodeBody.TextSegment) {
				if (text == null)
					text = new StringBuilder();
				text.append(((WoolNodeBody.TextSegment)segment).getText().evaluate(null));
			} else {
				addText(segments, text, segments.isEmpty(), false);
				text = null;
				segments.add(segment);
			}
		}
		addText(segments, text, segments.isEmpty(), true);
		body.clearSegments();
		for (WoolNodeBody.Segment segment : segments) {
			body.addSegment(segment);
		}
		return body;
	}

	private static void addText(List<WoolNodeBody.Segment> segments,
			StringBuilder text, boolean first, boolean last) {
		if (text == null)
			return;
		String s = normalizeSpace(text.toString());
		if (first)
			s = s.replaceAll("^ ", "");
		if (last)
			s = s.replaceAll(" $", "");
		if (!s.isEmpty()) {
			segments.add(new WoolNodeBody.TextSegment(new WoolVariableString(s)));
		}
	}

	private static String normalizeSpace(String s) {
		return s.replaceAll("\\s+", " ");
	}
}
