/*
 * A user service for the bionic project that adds nothing of its own: construction passes the user
 * id, service manager and data controller straight to ACWoolUserService, which may throw database
 * or I/O errors.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class BionicUserService extends ACWoolUserService {
	public BionicUserService(String userId, ServiceManager manager,
			DataController data) throws DatabaseException, IOException {
		super(userId, manager, data);
	}
}
