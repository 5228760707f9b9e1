/*
 * The user service for the bionicagenteval project, adding nothing to ACWoolUserService: the
 * constructor forwards user id, service manager and data controller, and may throw database or I/O
 * errors.
 */
package nl.zalleren.activitycoach.androidlib.project.bionicagenteval;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolUserService;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class BionicAgentEvalUserService extends ACWoolUserService {
	public BionicAgentEvalUserService(String userId,
			ServiceManager manager,
			DataController data) throws DatabaseException, IOException {
		super(userId, manager, data);
	}
}
