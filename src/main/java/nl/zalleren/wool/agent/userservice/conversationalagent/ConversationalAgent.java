/*
 * Runs WOOL dialogues for one user on behalf of a named agent, keeping the WOOL execution engine
 * and a persisted interaction log in step. Starting a dialogue loads the variables it needs
 * through the KnowledgeBase, executes its start node and creates a LoggedDialogue, to which each
 * agent node and user reply is then appended. Progressing, going back and re-executing work from a
 * DialogueState that holds that log and the active dialogue. An external node pointer marks the
 * current dialogue completed and hands control to another agent through the UserService.
 * Subclasses decide which dialogue comes next and how an interaction begins.
 */
package nl.zalleren.wool.agent.userservice.conversationalagent;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.execution.ActiveWoolDialogue;
import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.model.DialogueState;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolDialogueDescription;
import eu.woolplatform.wool.model.WoolLoggedInteraction;
import eu.woolplatform.wool.model.WoolMessageSource;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointer;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointerExternal;
import eu.woolplatform.wool.model.nodepointer.WoolNodePointerInternal;

import java.io.IOException;
import java.util.List;
import java.util.Set;

import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.DateTime;

public abstract class ConversationalAgent {
	protected String agentName;
	protected UserService userService;
	protected KnowledgeBase knowledgeBase;
	/**
	 * Store given to the ActiveWoolDialogue before it executes a node in startDialogue,
	 * executeCurrentNode and executeWoolNodeStateless.
	 */
	protected WoolVariableStore variableStore;

	public ConversationalAgent(String agentName, UserService userService,
			KnowledgeBase knowledgeBase, WoolVariableStore variableStore) {
		this.agentName = agentName;
		this.userService = userService;
		this.knowledgeBase = knowledgeBase;
		this.variableStore = variableStore;
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	/**
	 * Passes a null start node id, so ActiveWoolDialogue.startDialogue picks the start node
	 * itself.
	 */
	public ExecuteNodeResult startDialogue(WoolDialogueDescription dialogueDescr,
			WoolDialogue dialogue, LoggedDialogueExtra dialogueExtra, DateTime time)
			throws DatabaseException, IOException, WoolException {
		return startDialogue(dialogueDescr, dialogue, null, dialogueExtra, time);
	}

	/**
	 * Variables are loaded with initialLoad true before the engine runs, so start-node expressions
	 * can read them. The LoggedDialogue is stored before executeNextNode appends the first agent
	 * interaction with previous index -1, which makes that interaction the root of the chain that
	 * findPreviousAgentInteractionIndex walks. The returned index is the last entry in the log,
	 * which is the agent interaction just added whenever startNode is not null.
	 */
	public ExecuteNodeResult startDialogue(WoolDialogueDescription dialogueDescr,
			WoolDialogue dialogue, String startNodeId, LoggedDialogueExtra dialogueExtra,
			DateTime time) throws DatabaseException, IOException, WoolException {
		Set<String> dialogueVariablesNeeded = dialogue.getVariablesNeeded();
		knowledgeBase.loadExternalDatabaseVariables(dialogueVariablesNeeded, true);
		/// Run start node of the dialogue through the execution engine
		ActiveWoolDialogue activeDialogue =
				new ActiveWoolDialogue(dialogueDescr, dialogue);
		activeDialogue.setWoolVariableStore(variableStore);
		WoolNode startNode;
		try {
			startNode = activeDialogue.startDialogue(startNodeId, time);
		} catch (EvaluationException e) {
			// EvaluationException is rethrown unchecked, so callers only declare the database, IO
			// and WOOL exceptions.
			throw new RuntimeException("Expression evaluation error: " +
					e.getMessage(), e);
		}
		/// Store the interaction in the Database of the KnowledgeBase and log it in the
		/// interaction model
		LoggedDialogue loggedDialogue =
				new LoggedDialogue(knowledgeBase.getUserId(), time);
		// dialogueExtra must not be null; it takes its language from the dialogue description
		// before being attached to the log.
		dialogueExtra.setLanguage(dialogueDescr.getLanguage());
		loggedDialogue.setDialogueName(dialogue.getDialogueName());
		loggedDialogue.setExtraObject(dialogueExtra);
		knowledgeBase.createLoggedDialogue(loggedDialogue);
		executeNextNode(startNode, loggedDialogue, -1);
		return new ExecuteNodeResult(dialogue, startNode, loggedDialogue,
				loggedDialogue.getInteractionList().size()-1);
	}

	/**
	 * Appends the user reply, linked to the agent interaction the state points at. The reply then
	 * moves the engine on, and the result is either the next node of this dialogue or a new
	 * dialogue started on another agent.
	 */
	public ExecuteNodeResult progressDialogue(DialogueState state, int replyId,
			DateTime time) throws DatabaseException, IOException, WoolException {
		LoggedDialogue loggedDialogue = (LoggedDialogue)state.getLoggedDialogue();
		ActiveWoolDialogue activeDialogue = state.getActiveDialogue();
		/// Log the reply statement and log it in the interaction model
		String userReplyStatement =
				activeDialogue.getUserStatementFromReplyId(replyId);
		knowledgeBase.addLoggedUserInteraction(System.currentTimeMillis(), "USER",
				loggedDialogue, activeDialogue.getCurrentNode().getTitle(),
				state.getLoggedInteractionIndex(), userReplyStatement,
				replyId);
		/// Progress the dialogue to the next node from the replyId
		int prevInteractionId =
				loggedDialogue.getInteractionList().size()-1;
		WoolNodePointer nextNodePointer;
		try {
			nextNodePointer =
					activeDialogue.processReplyAndGetNodePointer(replyId, time);
		} catch (EvaluationException e) {
			throw new RuntimeException("Expression evaluation error: " +
					e.getMessage(), e);
		}
		WoolDialogue dialogue = state.getDialogueDefinition();
		Set<String> variablesNeeded = dialogue.getVariablesNeeded();
		// Variables are reloaded with initialLoad false after the reply has been processed and
		// before the next node is executed, so that node sees fresh values.
		knowledgeBase.loadExternalDatabaseVariables(variablesNeeded, false);
		if (nextNodePointer instanceof WoolNodePointerInternal) {
			WoolNode nextNode;
			try {
				nextNode = activeDialogue.progressDialogue((WoolNodePointerInternal)
						nextNodePointer, time);
			} catch (EvaluationException e) {
				throw new RuntimeException("Expression evaluation error: " +
						e.getMessage(), e);
			}
			/// Store the agent interaction in the Database of the KnowledgeBase and
			/// log it in the interaction model
			executeNextNode(nextNode, loggedDialogue, prevInteractionId);
			
			// A null node has already marked the dialogue completed in executeNextNode, and the
			// caller gets null rather than a result.
			if (nextNode == null) {
				return null;
			}
			
			return new ExecuteNodeResult(dialogue, nextNode, loggedDialogue,
					loggedDialogue.getInteractionList().size()-1);
		} else { /// external node pointer; switch to ConversationalAgent of target
			/// Save the 'extra' object from the old logged dialogue
			LoggedDialogueExtra newDialogueExtra = new LoggedDialogueExtra(
					activeDialogue.getDialogueName(),
					loggedDialogue.getExtraObject().isSmartDialogue());
			/// Set current dialogue to completed
			knowledgeBase.setDialogueCompleted(loggedDialogue);
			/// Get dialogue id and node id for next node
			WoolNodePointerExternal externalNodePointer =
					(WoolNodePointerExternal)nextNodePointer;
			// The else branch treats every pointer that is not internal as a
			// WoolNodePointerExternal; any other subtype would raise ClassCastException at that
			// cast.
			String dialogueId = externalNodePointer.getDialogueId();
			String nextNodeId = externalNodePointer.getNodeId();
			/// Get next agent
			ConversationalAgent nextAgent =
					userService.getAgentForDialogueId(dialogueId);
			// The current dialogue is already marked completed when this exception is thrown.
			// Otherwise UserService starts dialogueId on the found agent at nextNodeId with the
			// new extra object, and its result is returned in place of a node of this dialogue.
			if (nextAgent == null) {
				throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
						"Dialogue referred to by external node pointer in dialogue: '" +
						activeDialogue.getDialogueName() + "' in node: '" +
						activeDialogue.getCurrentNode().getTitle() +
						"' not found for dialogueId: '" +
						externalNodePointer.getDialogueId() + "'.");
			}
			/// Save new dialogue in the user service and get first dialogue node.
			return userService.startDialogueWithAgent(nextAgent.getAgentName(),
					dialogueId, nextNodeId, null, newDialogueExtra, time);
		}
	}

	/**
	 * Nothing is removed when going back; a copy of the earlier agent interaction (same source,
	 * node, previous index and statement, new timestamp) is appended so the log keeps growing.
	 * Example: entries 0 agent (prev -1), 1 user (prev 0), 2 agent (prev 1); going back from 2
	 * skips 1, returns 0, and appends the copy at 3 with prev -1. The returned index is
	 * agentNodeId, not the index of that copy.
	 */
	public ExecuteNodeResult backDialogue(DialogueState state, DateTime time)
			throws DatabaseException, IOException, WoolException {
		LoggedDialogue loggedDialogue = (LoggedDialogue)state.getLoggedDialogue();
		List<WoolLoggedInteraction> interactionList =
				loggedDialogue.getInteractionList();
		/// Go back in the dialogue and find the first agent node
		int agentNodeId = findPreviousAgentInteractionIndex(interactionList,
				state.getLoggedInteractionIndex());
		// With no earlier agent interaction, the current node is re-executed and nothing is
		// logged.
		if (agentNodeId == state.getLoggedInteractionIndex()) { /// no previous agent node
			return executeCurrentNode(state, time);
		}
		/// Add the new log to the old one
		WoolLoggedInteraction nextInteraction = interactionList.get(agentNodeId);
		DialogueState nextDialogueState =
				userService.getDialogueState(loggedDialogue, agentNodeId);
		knowledgeBase.addLoggedAgentInteraction(System.currentTimeMillis(),
				nextInteraction.getSourceName(), loggedDialogue,
				nextInteraction.getNodeId(), nextInteraction.getPreviousIndex(),
				nextInteraction.getStatement());
		// Execute the current node and retrieve the result
		return executeCurrentNode(nextDialogueState, time);
	}

	/**
	 * Follows previous-index links back from startIndex, which must be a valid index, and returns
	 * the first AGENT entry found. The start entry itself is never tested, and reaching an entry
	 * whose previous index is -1 returns startIndex unchanged.
	 */
	private int findPreviousAgentInteractionIndex(List<WoolLoggedInteraction> list,
			int startIndex) {
		WoolLoggedInteraction currentElement = list.get(startIndex);
		int previousIndex;
		// Traverse the list from the current element to find the previous AGENT
		// interaction index
		while (currentElement.getPreviousIndex() != -1) {
			previousIndex = currentElement.getPreviousIndex();
			currentElement = list.get(previousIndex);
			if (currentElement.getMessageSource() == WoolMessageSource.AGENT) {
				return previousIndex;
			}
		}
		// No previous AGENT interaction found
		return startIndex;
	}

	/**
	 * Re-executes the state's current node with this agent's store. It logs nothing, and the
	 * returned index stays the state's own.
	 */
	public ExecuteNodeResult executeCurrentNode(DialogueState state, DateTime time) {
		LoggedDialogue loggedDialogue = (LoggedDialogue)state.getLoggedDialogue();
		ActiveWoolDialogue activeDialogue = state.getActiveDialogue();
		activeDialogue.setWoolVariableStore(variableStore);
		WoolNode currentNode = activeDialogue.getCurrentNode();
		WoolNode nextNode;
		try {
			nextNode = activeDialogue.executeWoolNode(currentNode, time);
		} catch (EvaluationException e) {
			throw new RuntimeException("Expression evaluation error: " +
					e.getMessage(), e);
		}
		return new ExecuteNodeResult(state.getDialogueDefinition(), nextNode,
				loggedDialogue, state.getLoggedInteractionIndex());
	}

	/**
	 * Only preloads the dialogue's variables; executeWoolNodeStateless loads none itself.
	 */
	public void initStatelessActiveDialogue(WoolDialogueDescription dialogueDescr,
			WoolDialogue dialogue) throws DatabaseException, IOException {
		Set<String> dialogueVariablesNeeded = dialogue.getVariablesNeeded();
		knowledgeBase.loadExternalDatabaseVariables(dialogueVariablesNeeded, true);
	}

	/**
	 * A fresh ActiveWoolDialogue is built on each call, and no log entry or dialogue state is
	 * kept.
	 */
	public WoolNode executeWoolNodeStateless(WoolDialogueDescription dialogueDescr,
			WoolDialogue dialogue, WoolNode currentNode) throws WoolException {
		ActiveWoolDialogue activeDialogue =
				new ActiveWoolDialogue(dialogueDescr, dialogue);
		activeDialogue.setWoolVariableStore(variableStore);
		try {
			return activeDialogue.executeWoolNodeStateless(currentNode);
		} catch (EvaluationException e) {
			throw new RuntimeException("Expression evaluation error: " +
					e.getMessage(), e);
		}
	}

	/**
	 * Logs the node under its header's speaker and title, linked to prevInteractionId. It then
	 * completes the dialogue when the node is null (stopped) or offers no replies, which is a dead
	 * end.
	 */
	private void executeNextNode(WoolNode nextNode, LoggedDialogue loggedDialogue,
			int prevInteractionId) throws DatabaseException, IOException {
		if (nextNode != null) {
			knowledgeBase.addLoggedAgentInteraction(System.currentTimeMillis(),
					nextNode.getHeader().getSpeaker(), loggedDialogue,
					nextNode.getTitle(), prevInteractionId,
					createLoggableStatementFromNode(nextNode));
		}
		/// If there were no replies found in a node, set the dialogue status to
		/// completed. If nextNode == null, we assume the dialogue was stopped for
		/// some reason.
		if ((nextNode == null) || (nextNode.getBody().getReplies().size() == 0)) {
			knowledgeBase.setDialogueCompleted(loggedDialogue);
		}
	}
	
	/**
	 * Joins the toString of every body segment with no separator.
	 */
	private String createLoggableStatementFromNode(WoolNode node) {
		StringBuilder builder = new StringBuilder();
        for (WoolNodeBody.Segment segment : node.getBody().getSegments()) {
            builder.append(segment.toString());
        }
        return builder.toString();
	}

	/**
	 * Fixed at 100 unless a subclass overrides it.
	 */
	public int getMenuProbability() {
		return 100;
	}

	public abstract WoolDialogueDescription getNextDialogue();
	
	public abstract ExecuteNodeResult startInteraction(DateTime time)
			throws DatabaseException, IOException, WoolException;
}
