package nl.zalleren.wool.agent.userservice.knowledgebase.data;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireData;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.DateTime;

/**
 * Storage for the data of one user: no method takes a user ID, so each instance is bound to a
 * single user. Lookups that find nothing return null, and read-all methods return lists.
 * readExternalVariables leaves a name out of the map when it has no value, rather than mapping it
 * to null, so callers should test with containsKey or a null result from get. The createNew
 * methods add a record that was not stored before, and the store methods save changes to one that
 * was. The "Last" lookups return the most recently logged match. Every method can throw
 * DatabaseException for storage errors and IOException for connection errors, so callers must
 * handle both even where an implementation throws neither.
 */
public interface DataController {
	/**
	 * Returns whether a database exists for the user.
	 * 
	 * @return whether a database exists for the user.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public boolean databaseExists() throws DatabaseException, IOException;

	/**
	 * Creates a new database for the user.
	 * 
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void createDatabaseForUser() throws DatabaseException, IOException;

	/**
	 * Returns the user model.
	 * 
	 * @return the user model or <code>null</code> if no user model exists yet.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public UserModel getUserModel() throws DatabaseException, IOException;

	/**
	 * Returns the logged dialogue with the specified ID.
	 * 
	 * @param id the logged dialogue ID.
	 * @return the logged dialogue with the specified ID, or <code>null</code>
	 * if no logged dialogue with the ID exists.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public LoggedDialogue findLoggedDialogue(String id)
			throws DatabaseException, IOException;

	/**
	 * Returns all logged dialogues.
	 * 
	 * @return the logged dialogues.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public List<LoggedDialogue> getLoggedDialogues() throws DatabaseException,
			IOException;

	/**
	 * Returns the logged dialogue with the specified dialogue name which
	 * was most recently logged.
	 * 
	 * @param dialogueName the dialogue name.
	 * @return the last logged dialogue or <code>null</code> if no logged
	 * dialogue with the name exists.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public LoggedDialogue findLastLoggedDialogueWithName(String dialogueName)
			throws DatabaseException, IOException;

	/**
	 * Returns all questionnaire data.
	 * 
	 * @return the questionnaire data.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public List<QuestionnaireData> getQuestionnaireData()
			throws DatabaseException, IOException;

	/**
	 * Returns the questionnaire data sample with the specified dialogue ID.
	 * 
	 * @param dialogueId the dialogue ID.
	 * @return the questionnaire data for the dialogue or <code>null</code> if
	 * no questionnaire data for the dialogue exists.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public QuestionnaireData getQuestionnaireDataForDialogue(String dialogueId)
			throws DatabaseException, IOException;

	/**
	 * Returns the latest questionnaire data sample with the specified
	 * questionnaire name.
	 * 
	 * @param questionnaireName the questionnaire name.
	 * @return the latest questionnaire data for the questionnaire or
	 * <code>null</code> if no questionnaire data for the questionnaire exists.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public QuestionnaireData getLastQuestionnaireDataForDialogueName(
			String questionnaireName) throws DatabaseException, IOException;

	/**
	 * Adds a new user model.
	 * 
	 * @param userModel the user model.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void createNewUserModel(UserModel userModel)
			throws DatabaseException, IOException;

	/**
	 * Adds a new logged dialogue.
	 * 
	 * @param loggedDialogue the logged dialogue.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void createNewLoggedDialogue(LoggedDialogue loggedDialogue)
			throws DatabaseException, IOException;

	/**
	 * Adds new questionnaire data.
	 * 
	 * @param questionnaireData the questionnaire data.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void createNewQuestionnaireData(QuestionnaireData questionnaireData)
			throws DatabaseException, IOException;

	/**
	 * Stores the user model.
	 * 
	 * @param userModel the user model.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void storeUserModel(UserModel userModel) throws DatabaseException,
			IOException;

	/**
	 * Stores the logged dialogue.
	 * 
	 * @param loggedDialogue the logged dialogue.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void storeLoggedDialogue(LoggedDialogue loggedDialogue)
			throws DatabaseException, IOException;

	/**
	 * Stores the questionnaire data.
	 * 
	 * @param questionnaireData the questionnaire data.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void storeQuestionnaireData(QuestionnaireData questionnaireData)
			throws DatabaseException, IOException;

	/**
	 * Stores variable history samples.
	 * 
	 * @param variableHistory the variable history samples.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void storeVariableHistory(List<VariableHistorySample> variableHistory)
			throws DatabaseException, IOException;

	/**
	 * Reads the specified external variable values for the user ID. The flag
	 * initialLoad is set when the variables are loaded as a dialogue starts
	 * (or is preloaded), and not when they are reloaded after a reply.
	 * 
	 * @param kb the knowledge base.
	 * @param varNames the external variable names.
	 * @param initialLoad true when the variables are loaded as a dialogue
	 * starts, false when they are reloaded after a reply.
	 * @return a map containing the external variable values; for variables for
	 * which no value could be found, no map entry is included for the
	 * external variable name.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public Map<String, Object> readExternalVariables(KnowledgeBase kb,
			Collection<String> varNames, boolean initialLoad)
			throws DatabaseException, IOException;

	/**
	 * Saves external variables.
	 * 
	 * @param kb the knowledge base.
	 * @param variables the external variables and their values.
	 * @param dateTime the date-time when the variables were set.
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void saveExternalVariables(KnowledgeBase kb,
			Map<String, ?> variables, DateTime dateTime) throws
			DatabaseException, IOException;

	/**
	 * Resets the user, removing the database and resetting the user.
	 * 
	 * @throws DatabaseException if there is a database error.
	 * @throws IOException if there is a connection error.
	 */
	public void resetUser() throws DatabaseException, IOException;
}
