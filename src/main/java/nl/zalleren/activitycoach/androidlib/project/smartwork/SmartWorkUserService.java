/*
 * User service that SmartWorkServiceManagerConfig creates for each user. It adds nothing to
 * ACWoolUserService and passes its constructor arguments straight through.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class SmartWorkUserService extends ACWoolUserService {
	public SmartWorkUserService(String userid, ServiceManager serviceManager,
			DataController dataController) throws DatabaseException,
			IOException {
		super(userid, serviceManager, dataController);
	}
}
