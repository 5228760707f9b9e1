/*
 * Factory that plugs the virtual coach user service into the shared service manager config, keyed
 * by project code.
 */
package nl.zalleren.activitycoach.androidlib.project.virtualcoach;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class VirtualCoachServiceManagerConfig extends ACWoolServiceManagerConfig {

	public VirtualCoachServiceManagerConfig(String projectCode) {
		super(projectCode);
	}

	@Override
	public UserService createUserService(String userId, ServiceManager manager,
			DataController dataController) throws DatabaseException, IOException {
		// Every user in this project gets a VirtualCoachUserService built on the given manager and
		// data controller.
		return new VirtualCoachUserService(userId, manager, dataController);
	}
}
