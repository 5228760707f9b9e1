/*
 * Configures the WOOL service manager for this project. It supplies a ZGTDiameterUserService and a
 * ZGTDiameterDataController, which is bound to the project code given at construction and to the
 * inherited database connection.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class ZGTDiameterServiceManagerConfig
		extends ACWoolServiceManagerConfig {
	public ZGTDiameterServiceManagerConfig(String project) {
		super(project);
	}

	@Override
	public UserService createUserService(String userId, ServiceManager manager,
			DataController dataController) throws DatabaseException,
			IOException {
		return new ZGTDiameterUserService(userId, manager, dataController);
	}

	/**
	 * Each call builds a new data controller for the given user.
	 */
	@Override
	public DataController createDataController(String userId)
			throws IOException {
		return new ZGTDiameterDataController(getProject(), userId,
				getDatabaseConnection());
	}
}
