/*
 * User service for the virtual coach project. It adds only the id of the dialogue that
 * VirtualCoachFragment starts.
 */
package nl.zalleren.activitycoach.androidlib.project.virtualcoach;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class VirtualCoachUserService extends ACWoolUserService {
	/**
	 * Dialogue id passed to startDialogue when the virtual coach screen first resumes.
	 */
	public static final String DIALOGUE_ID = "default";

	public VirtualCoachUserService(String userId, ServiceManager serviceManager,
			DataController dataController) throws DatabaseException, IOException {
		super(userId, serviceManager, dataController);
	}
}
