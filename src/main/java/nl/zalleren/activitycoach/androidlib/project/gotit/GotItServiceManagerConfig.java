/*
 * Overrides two factory methods of ACWoolServiceManagerConfig to supply GotItUserService and
 * GotItDataController; the data controller gets getProject() and getDatabaseConnection() from the
 * superclass, which received the project code in the constructor.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * Service manager configuration for the GotIt project.
 */
public class GotItServiceManagerConfig extends ACWoolServiceManagerConfig {
	public GotItServiceManagerConfig(String projectCode) {
		super(projectCode);
	}

	@Override
	public UserService createUserService(String projectUsername,
			ServiceManager serviceManager, DataController dataController)
					throws DatabaseException, IOException {
		return new GotItUserService(projectUsername, serviceManager, dataController);
	}

	@Override
	public DataController createDataController(String projectUsername) throws IOException {
		return new GotItDataController(getProject(), projectUsername,
				getDatabaseConnection());
	}
}
