/*
 * DataController backed by a remote R2D2 service, scoping every request to the project and user ID
 * given at construction. Each data kind maps to a fixed table name: user models, logged dialogues
 * and questionnaire data, plus a separate table for variable history. The create methods write a
 * new record under the user ID, while the store methods update an existing record by passing only
 * the record itself. Client, HTTP and parse failures are all rethrown as DatabaseException. The
 * class is abstract and leaves reading and saving external variables to subclasses.
 */
package nl.zalleren.wool.agent.userservice.knowledgebase.data;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.wool.service.WoolServiceInfo;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseTableDef;

public abstract class R2D2DataController implements DataController {
	/**
	 * Together with userId, passed as the scope of every client request.
	 */
	private String project;
	private String userId;
	private R2D2Client r2d2Client;

	public R2D2DataController(String project, String userId,
			R2D2Client r2d2Client) {
		this.project = project;
		this.userId = userId;
		this.r2d2Client = r2d2Client;
	}

	/**
	 * Replaces the client for all later calls, including resetUser, which reads it through
	 * getR2D2Client.
	 */
	public void setR2D2Client(R2D2Client r2d2Client) {
		this.r2d2Client = r2d2Client;
	}

	public R2D2Client getR2D2Client() {
		return r2d2Client;
	}

	@Override
	public boolean databaseExists() throws DatabaseException, IOException {
		// Existence is inferred from a stored user model, so the database only counts as existing
		// after createNewUserModel has written one; this is why createDatabaseForUser can be
		// empty.
		return getUserModel() != null;
	}

	@Override
	public UserModel getUserModel() throws DatabaseException, IOException {
		List<UserModel> result;
		try {
			result = r2d2Client.getRecords(project, "yarrdn_user_models",
					userId, UserModel.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}

		// An empty result maps to null, matching the interface contract; if several user models
		// are returned, only the first is used.
		if (result.isEmpty()) return null;
		else return result.get(0);
	}

	@Override
	public LoggedDialogue findLoggedDialogue(String id)
			throws DatabaseException, IOException {
		try {
			return r2d2Client.getRecord(project, "yarrdn_logged_dialogues",
					userId, id, LoggedDialogue.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public List<LoggedDialogue> getLoggedDialogues() throws DatabaseException,
			IOException {
		try {
			return r2d2Client.getRecords(project, "yarrdn_logged_dialogues",
					userId, LoggedDialogue.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public LoggedDialogue findLastLoggedDialogueWithName(String dialogueName)
			throws DatabaseException, IOException {
		// Filters on the dialogueName field and lets the service return the last matching record,
		// so the ordering is decided by the service, not locally.
		DatabaseCriteria.Equal criteria = new DatabaseCriteria.Equal(
				"dialogueName", dialogueName);
		try {
			return r2d2Client.getLastRecord(project, "yarrdn_logged_dialogues",
					userId, criteria, null, LoggedDialogue.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public List<QuestionnaireData> getQuestionnaireData()
			throws DatabaseException, IOException {
		try {
			return r2d2Client.getRecords(project, "yarrdn_questionnaire_data",
					userId, QuestionnaireData.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public QuestionnaireData getQuestionnaireDataForDialogue(
			String dialogueId) throws DatabaseException, IOException {
		DatabaseCriteria.Equal criteria = new DatabaseCriteria.Equal(
				"dialogueId", dialogueId);
		try {
			// Uses getLastRecord rather than a single lookup, so if several questionnaire records
			// share the dialogue ID, one of them is returned and not an error.
			return r2d2Client.getLastRecord(project,"yarrdn_questionnaire_data",
					userId, criteria, null, QuestionnaireData.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public QuestionnaireData getLastQuestionnaireDataForDialogueName(
			String questionnaireName) throws DatabaseException, IOException {
		DatabaseCriteria.Equal criteria = new DatabaseCriteria.Equal(
				"questionnaireName", questionnaireName);
		try {
			return r2d2Client.getLastRecord(project,
					"yarrdn_questionnaire_data", userId, criteria, null,
					QuestionnaireData.class, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void createNewUserModel(UserModel model) throws DatabaseException,
			IOException {
		try {
			// Unlike the update calls further down, writing needs the user ID so that the new
			// record is filed under this user.
			r2d2Client.writeRecord(project, "yarrdn_user_models", userId,
					model, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void createNewLoggedDialogue(LoggedDialogue dialogue)
			throws DatabaseException, IOException {
		try {
			r2d2Client.writeRecord(project, "yarrdn_logged_dialogues", userId,
					dialogue, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void createNewQuestionnaireData(QuestionnaireData data)
			throws DatabaseException, IOException {
		try {
			r2d2Client.writeRecord(project, "yarrdn_questionnaire_data", userId,
					data, false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void storeUserModel(UserModel model) throws DatabaseException,
			IOException {
		try {
			// Passes no user ID, so the model must already be a stored record that the service can
			// identify on its own, as returned by getUserModel.
			r2d2Client.updateRecord(project, "yarrdn_user_models", model,
					false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void storeLoggedDialogue(LoggedDialogue dialogue)
			throws DatabaseException, IOException {
		try {
			r2d2Client.updateRecord(project, "yarrdn_logged_dialogues", dialogue,
					false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void storeQuestionnaireData(QuestionnaireData data)
			throws DatabaseException, IOException {
		try {
			r2d2Client.updateRecord(project, "yarrdn_questionnaire_data", data,
					false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void storeVariableHistory(List<VariableHistorySample> variableHistory) throws DatabaseException, IOException {
		try {
			// Writes all samples in one batched call to the variable history table, which is
			// separate from the three tables the other methods use.
			r2d2Client.writeRecords(project, "wool_variables",
					userId, variableHistory,false);
		} catch (R2D2ClientException | HttpClientException | ParseException ex) {
			throw new DatabaseException(ex);
		}
	}

	@Override
	public void resetUser()
			throws DatabaseException, IOException {
		// The local variable shadows the field with the value returned by the getter.
		R2D2Client r2d2Client = getR2D2Client();
		try {
			WoolServiceInfo svcInfo = new WoolServiceInfo();
			// Purges this user's records in every table listed by the service info, not only the
			// tables named in this class.
			for (DatabaseTableDef table : svcInfo.getTables()) {
				r2d2Client.purgeRecords(project, table.getName(), userId,
						false);
			}
		} catch (R2D2ClientException ex) {
			// Each failure type gets its own message prefix, unlike the other methods, which wrap
			// the exception without a message.
			throw new DatabaseException("R2D2 error: " + ex.getMessage(), ex);
		} catch (HttpClientException ex) {
			throw new DatabaseException("Server error: " + ex.getMessage(), ex);
		} catch (ParseException ex) {
			throw new DatabaseException("Parse error: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void createDatabaseForUser() {
		// No database needs to be created
	}
}
