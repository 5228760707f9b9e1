/*
 * Subclasses the WOOL user-service ConversationalAgent for this library, forwarding the project
 * name, user service, knowledge base and store of global variables to the superclass constructor
 * and overriding the two dialogue entry points.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.model.WoolDialogueDescription;

import java.io.IOException;

import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.conversationalagent.ConversationalAgent;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.DateTime;

public class ACWoolConversationalAgent extends ConversationalAgent {
	public ACWoolConversationalAgent(String projectName,
			UserService userService, KnowledgeBase knowledgeBase,
			WoolVariableStore globalVariables) {
		// All four arguments go to the superclass unchanged; this class adds no fields of its own.
		super(projectName, userService, knowledgeBase, globalVariables);
	}

	@Override
	public WoolDialogueDescription getNextDialogue() {
		return null;
	}

	@Override
	public ExecuteNodeResult startInteraction(DateTime dateTime)
			throws DatabaseException, IOException, WoolException {
		return null;
	}
}
