package nl.zalleren.activitycoach.androidlib.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.conversationalagent.ConversationalAgent;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * WOOL user service for Android framework.
 */
public abstract class ACWoolUserService extends UserService {
	/**
	 * This is the only agent added here, under a fixed ID.
	 */
	private final static String AGENT_ID = "agent";
	
	/**
	 * Constructs a user service.
	 *
	 * @param userId the userId that owns the user service
	 * @param serviceManager the service manager that contains the user service
	 * @param dataController the data provider for the user service
	 * @throws DatabaseException if a database error occurs
	 */
	public ACWoolUserService(String userId, ServiceManager serviceManager,
			DataController dataController)
			throws DatabaseException, IOException {
		super(userId, serviceManager, dataController);
		// The agent uses knowledgeBase and variableStore as the super constructor left them.
		addAgent(AGENT_ID, new ACWoolConversationalAgent(AGENT_ID, this,
				knowledgeBase, variableStore));
	}
	
	@Override
	public ConversationalAgent getDefaultAgent() {
		// Returns the first registered agent. If no agent were registered, get(0) would throw.
		return (ConversationalAgent)getAgents().get(0);
	}
	
	@Override
	public ConversationalAgent getAgentForDialogueId(String dialogueId) {
		// The dialogue ID is ignored: every dialogue goes to the first agent.
		return (ConversationalAgent)getAgents().get(0);
	}
}
