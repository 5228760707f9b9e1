/*
 * Lets ACWoolServiceManagerConfig create the project's user services: each call returns a new
 * BionicAgentEvalUserService for the given user, manager and data controller, and the project code
 * goes unchanged to the parent.
 */
package nl.zalleren.activitycoach.androidlib.project.bionicagenteval;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class BionicAgentEvalServiceManagerConfig
		extends ACWoolServiceManagerConfig {
	public BionicAgentEvalServiceManagerConfig(String projectCode) {
		super(projectCode);
	}

	@Override
	public UserService createUserService(String userId,
			ServiceManager manager, DataController data)
			throws DatabaseException, IOException {
		return new BionicAgentEvalUserService(userId, manager, data);
	}
}
