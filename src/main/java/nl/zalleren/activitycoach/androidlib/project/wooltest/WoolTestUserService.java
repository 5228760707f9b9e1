/*
 * Gives the WOOL test configuration a user service type of its own. The constructor forwards the
 * user id, service manager and data controller to the parent unchanged and lets its
 * DatabaseException or IOException propagate.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * Adds no behaviour to ACWoolUserService. WoolTestServiceManagerConfig creates one per requested
 * user.
 */
public class WoolTestUserService extends ACWoolUserService {
	public WoolTestUserService(String userId, ServiceManager serviceManager,
			DataController dataController)
			throws DatabaseException, IOException {
		super(userId, serviceManager, dataController);
	}
}
