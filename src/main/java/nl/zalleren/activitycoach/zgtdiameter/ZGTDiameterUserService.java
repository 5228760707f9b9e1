/*
 * User service type for this project that passes the user id, service manager and data controller
 * straight to ACWoolUserService and adds no behaviour of its own.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class ZGTDiameterUserService extends ACWoolUserService {
	public ZGTDiameterUserService(String userId, ServiceManager serviceManager,
			DataController dataController)
			throws DatabaseException, IOException {
		super(userId, serviceManager, dataController);
	}
}
