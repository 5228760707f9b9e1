/*
 * Supplies the WOOL service manager with a BionicUserService and a BionicDataController for a
 * given user. BionicProjectUI builds one for each project initialisation and passes it to
 * ACWoolProjectInitJob.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * A wrapper for ServiceManagerConfig used to provide userService and dataController
 * creation methods.
 */
public class BionicServiceManagerConfig extends ACWoolServiceManagerConfig {
	/**
	 * Kept only for createDataController.
	 */
	private Context context;

	public BionicServiceManagerConfig(Context context, String projectCode) {
		super(projectCode);
		this.context = context;
	}

	@Override
	public UserService createUserService(String userId, ServiceManager manager,
	                                     DataController dataController)
			throws DatabaseException, IOException {
		return new BionicUserService(userId, manager, dataController);
	}

	@Override
	public DataController createDataController(String userid) throws IOException {
		// The project and database connection come from the base class.
		return new BionicDataController(context, getProject(), userid, getDatabaseConnection());
	}
}
