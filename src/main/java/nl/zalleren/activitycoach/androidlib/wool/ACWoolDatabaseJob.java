/*
 * Base for background jobs that run WOOL work against the database. The constructor looks up the
 * user's profile in AppState and the UserService from ACWoolState, and sets the service's
 * translation gender from that profile. runDatabaseJob points the knowledge base's data controller
 * at the job's connection, calls the subclass's runWoolJob, and records the outcome as a success
 * flag or the caught WoolException or IOException, returning null in each case. Callers read that
 * outcome through isWoolSuccess and the exception getters once the job has run.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.i18n.WoolTranslationContext;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.r2d2.client.model.Gender;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.wool.agent.userservice.UserService;

import org.slf4j.Logger;

public abstract class ACWoolDatabaseJob extends DatabaseJob<Object> {
	private boolean success = false;
	private WoolException woolException = null;
	private IOException ioException = null;
	private UserService userService;

	public ACWoolDatabaseJob(String project, String user) {
		super(project, user);
		User userProfile = AppState.getInstance().getUserProfile(user);

		userService = ACWoolState.getUserService();

		// Set WOOL translation context
		WoolTranslationContext translationContext = new WoolTranslationContext();
		// Only FEMALE maps to the female context; any other gender value, including null, falls
		// through to MALE.
		if (userProfile.getGender() == Gender.FEMALE) {
			translationContext.setUserGender(WoolTranslationContext.Gender.FEMALE);
		} else {
			// Default to male
			translationContext.setUserGender(WoolTranslationContext.Gender.MALE);
		}
		userService.setTranslationContext(translationContext);
	}

	public boolean isWoolSuccess() {
		return success;
	}

	public WoolException getWoolException() {
		return woolException;
	}

	public IOException getIoException() {
		return ioException;
	}

	@Override
	protected Object runDatabaseJob(DatabaseConnection dbConn,
			String project, String user) throws DatabaseException {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// The cast requires the knowledge base to hold an ACWoolDataController; any other
		// implementation throws ClassCastException here.
		ACWoolDataController dataController =
				(ACWoolDataController)userService.getKnowledgeBase()
				.getDataController();
		dataController.setDatabaseConnection(dbConn);

		// WOOL and I/O failures are stored rather than rethrown, so the job ends normally and
		// callers must check the getters; a DatabaseException still propagates.
		try {
			runWoolJob(userService);
		} catch (WoolException e) {
			logger.info("Wool error: " + e.getMessage(), e);
			woolException = e;
			return null;
		} catch (IOException e) {
			logger.info("Communication error: " + e.getMessage(), e);
			ioException = e;
			return null;
		}

		// Reached only when runWoolJob returns without throwing.
		success = true;
		return null;
	}

	protected abstract void runWoolJob(UserService userService)
			throws DatabaseException, IOException, WoolException;
}
