/*
 * In-memory DataController that keeps one user's data in instance fields instead of a remote
 * store. Logged dialogues and questionnaire data are held in lists in insertion order, so "last"
 * lookups scan from the end and the most recently added match wins. The lookups and list getters
 * hand out the stored objects themselves, so changes made by callers are already held here; the
 * store methods therefore do nothing. External variables and reset are not supported: reads yield
 * an empty map and writes are ignored.
 */
package nl.zalleren.wool.agent.userservice.knowledgebase.data;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireData;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;

import org.joda.time.DateTime;

public class MemoryDataController implements DataController {
	/**
	 * Set only by createDatabaseForUser and never cleared, since resetUser does nothing.
	 */
	private boolean created = false;
	/**
	 * Stays null until createNewUserModel or storeUserModel is called, which getUserModel reports
	 * as "no user model yet".
	 */
	private UserModel userModel = null;
	private List<LoggedDialogue> loggedDialogues = new ArrayList<>();
	private List<QuestionnaireData> questionnaireData = new ArrayList<>();
	
	@Override
	public boolean databaseExists() {
		return created;
	}

	@Override
	public void createDatabaseForUser() {
		created = true;
	}

	@Override
	public UserModel getUserModel() {
		return userModel;
	}

	@Override
	public LoggedDialogue findLoggedDialogue(String id)
			throws DatabaseException, IOException {
		for (LoggedDialogue d : loggedDialogues) {
			if (d.getId().equals(id)) return d;
		}
		return null;
	}

	@Override
	public List<LoggedDialogue> getLoggedDialogues() {
		// Returns the live list, not a copy, so callers that add to or remove from it change this
		// controller's state.
		return loggedDialogues;
	}

	@Override
	public LoggedDialogue findLastLoggedDialogueWithName(String dialogueName)
			throws DatabaseException, IOException {
		// Walks backwards so that, with duplicate names, the dialogue added last is returned; for
		// example with names A, B, A at indexes 0 to 2, a search for A returns index 2.
		for (int i=loggedDialogues.size()-1; i>=0; i--) {
			LoggedDialogue d = loggedDialogues.get(i);
			if (d.getDialogueName().equals(dialogueName)) return d;
		}
		return null;
	}

	@Override
	public List<QuestionnaireData> getQuestionnaireData() {
		return questionnaireData;
	}

	@Override
	public QuestionnaireData getQuestionnaireDataForDialogue(
			String dialogueId) throws DatabaseException, IOException {
		for (QuestionnaireData d : questionnaireData) {
			if (d.getDialogueId().equals(dialogueId)) return d;
		}
		return null;
	}

	@Override
	public QuestionnaireData getLastQuestionnaireDataForDialogueName(
			String questionnaireName) throws DatabaseException, IOException {
		// Same backward scan as for dialogues: the questionnaire data added most recently with the
		// matching name wins.
		for (int i=questionnaireData.size()-1; i>=0; i--) {
			QuestionnaireData d = questionnaireData.get(i);
			if (d.getQuestionnaireName().equals(questionnaireName)) return d;
		}
		return null;
	}

	@Override
	public void createNewUserModel(UserModel userModel) {
		this.userModel = userModel;
	}

	@Override
	public void createNewLoggedDialogue(LoggedDialogue loggedDialogue) {
		// A random UUID with its four hyphens removed yields a 32-character hex id, replacing any
		// id the dialogue already had.
		String id = UUID.randomUUID().toString().toLowerCase().replaceAll("-",
				"");
		loggedDialogue.setId(id);
		loggedDialogues.add(loggedDialogue);
	}

	@Override
	public void createNewQuestionnaireData(QuestionnaireData questionnaireData) {
		this.questionnaireData.add(questionnaireData);
	}

	@Override
	public void storeUserModel(UserModel userModel) {
		this.userModel = userModel;
	}

	@Override
	public void storeLoggedDialogue(LoggedDialogue loggedDialogue) {
		// Nothing to store
	}

	@Override
	public void storeQuestionnaireData(QuestionnaireData questionnaireData) {
		// Nothing to store
	}

	@Override
	public void storeVariableHistory(List<VariableHistorySample> variableHistory) throws DatabaseException, IOException {
		// Nothing to store
	}

	@Override
	public Map<String, Object> readExternalVariables(KnowledgeBase kb,
			Collection<String> varNames, boolean initialLoad)
			throws DatabaseException, IOException {
		// Variable values not yet implemented
		return new LinkedHashMap<String, Object>();
	}

	@Override
	public void saveExternalVariables(KnowledgeBase kb,
			Map<String, ?> variables, DateTime dateTime)
			throws DatabaseException, IOException {
		// Variable values not yet implemented
	}

	@Override
	public void resetUser()
			throws DatabaseException, IOException {
		// Reset not yet implemented
	}

}
