/*
 * Wool service manager configuration for SmartWork that supplies project-specific factories. It
 * creates a SmartWorkUserService for each user and a SmartWorkDataController using the stored
 * context, the project and the base class's database connection.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class SmartWorkServiceManagerConfig
		extends ACWoolServiceManagerConfig {
	/**
	 * Kept only for createDataController, since the base constructor takes just the project code.
	 */
	private Context context;

	public SmartWorkServiceManagerConfig(Context context, String projectCode) {
		super(projectCode);
		this.context = context;
	}

	@Override
	public UserService createUserService(String userid,
			ServiceManager serviceManager, DataController dataController)
			throws DatabaseException, IOException {
		return new SmartWorkUserService(userid, serviceManager, dataController);
	}

	@Override
	public DataController createDataController(String userid)
			throws IOException {
		return new SmartWorkDataController(context, getProject(), userid,
				getDatabaseConnection());
	}
}
