/*
 * Adds no behaviour of its own: the constructor passes the username, service manager and data
 * controller unchanged to ACWoolUserService, and GotItServiceManagerConfig.createUserService
 * creates the instances.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * Wool user service for the GotIt project.
 */
public class GotItUserService extends ACWoolUserService {
	public GotItUserService(String projectUsername, ServiceManager serviceManager,
			DataController dataController) throws DatabaseException, IOException {
		super(projectUsername, serviceManager, dataController);
	}
}
