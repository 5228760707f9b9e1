/*
 * Holds one user's persisted data and keeps a WOOL variable store and the user's UserModel in step
 * through a DataController. Construction either creates the user's database with a fresh UserModel
 * in a language chosen by the subclass, or loads the existing model and copies its variables into
 * the store. Its onChange callback mirrors each put, remove or clear into the UserModel, records
 * variable history and saves external variables. It also appends agent and user interactions to
 * LoggedDialogues, storing the whole dialogue after each change, and marks dialogues completed or
 * cancelled.
 */
package nl.zalleren.wool.agent.userservice.knowledgebase;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.execution.WoolVariableStoreChange;
import eu.woolplatform.wool.model.WoolLoggedInteraction;
import eu.woolplatform.wool.model.WoolMessageSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.UserData;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.type.UserVariable;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;
import nl.zalleren.wool.agent.userservice.knowledgebase.reasoning.LoadUserVariablesIntoVariableStore;

import org.slf4j.Logger;

public abstract class KnowledgeBase
		implements WoolVariableStore.OnChangeListener {
	public static final org.slf4j.Logger logger =
			ServiceManager.getLogger(KnowledgeBase.class);
	
	public String userId;
	public DataController dataController;
	public WoolVariableStore variableStore;
	/**
	 * Set once in the constructor and never refreshed afterwards.
	 */
	public boolean databaseExists;
	/**
	 * Replaced from storage by loadUserModel before each read-modify-store sequence, so in-memory
	 * edits that were not stored are discarded.
	 */
	public UserModel userModel;

	/**
	 * The database is created before the new UserModel is stored in it. Only an existing model is
	 * copied into the variable store; the else-if condition is always true when reached.
	 */
	public KnowledgeBase(String userId, WoolVariableStore variableStore,
			DataController dataController) throws DatabaseException, IOException {
		this.userId = userId;
		this.dataController = dataController;
		this.variableStore = variableStore;
		databaseExists = databaseExists();

		if(!databaseExists) {
			logger.info("No database found for user '" + userId + "', creating database"); 
			this.dataController.createDatabaseForUser();
			logger.info("No UserModel exists yet for user '" + userId +
					"' on account ', initializing UserModel.");
			userModel = new UserModel(userId);
			userModel.getDataObject().setLanguage(getNewUserLanguage());
			this.dataController.createNewUserModel(userModel);
			logger.info("No InteractionModel exists yet for user '" + userId +
					"' on account ', initializing InteractionModel.");
		}
		else if(databaseExists) {
			userModel = this.dataController.getUserModel();
			new LoadUserVariablesIntoVariableStore(userModel,
					this.variableStore).load();
		}
	}

	public String getUserId() {
		return userId;
	}

	public DataController getDataController() {
		return dataController;
	}
	
	/**
	 * Logs only when the database is found; the constructor logs the missing case.
	 */
	public boolean databaseExists() throws DatabaseException, IOException {
		boolean exists = dataController.databaseExists();
		if (exists) {
			logger.info("Database found for user '" + userId + "'.");
		}
		return exists;
	}

	public Map<String, Object> loadVariables(
			Collection<String> variableNames, boolean initialLoad)
			throws DatabaseException, IOException {
		// Passes this KnowledgeBase, so the DataController can read user state while resolving the
		// names.
		return dataController.readExternalVariables(this, variableNames,
				initialLoad);
	}
	
	/**
	 * Names are sorted so the log lists loaded variables in a stable order. An empty result leaves
	 * the store untouched.
	 */
	public void loadExternalDatabaseVariables(Collection<String> variableNames,
			boolean initialLoad) throws DatabaseException, IOException {
		Map<String,Object> variables = loadVariables(variableNames, initialLoad);
		List<String> variableNameList = new ArrayList<>(variables.keySet());
		Collections.sort(variableNameList);
		for (String variableName : variableNameList) {
			Object value = variables.get(variableName);
			logger.info("Loaded external variable for user " + userId + ": " +
					variableName + " = " + value);
			variableStore.setValue(variableName, value, false, null);
		}
	}
	
	public void loadUserModel() throws DatabaseException, IOException {
		userModel = dataController.getUserModel();
	}

	public UserModel getUserModel() {
		return userModel;
	}

	public WoolVariableStore getVariableStore() {
		return variableStore;
	}

	public void setVariableStore(WoolVariableStore variableStore) {
		this.variableStore = variableStore;
	}

	public void storeUserModel() throws DatabaseException, IOException {
		dataController.storeUserModel(userModel);
	}
	
	public void createLoggedDialogue(LoggedDialogue dialogue)
			throws DatabaseException, IOException {
		dataController.createNewLoggedDialogue(dialogue);
	}
	
	public void addLoggedAgentInteraction(long timestamps, String agentName,
			LoggedDialogue dialogue, String nodeId, int prevInteractionId,
			String statement) throws DatabaseException, IOException {
		// The new entry's index is the list size minus one after this add, which
		// ConversationalAgent reads back as the next previous index. The whole dialogue is stored
		// again on every call.
		dialogue.getInteractionList().add(new WoolLoggedInteraction(timestamps,
				WoolMessageSource.AGENT, agentName, dialogue.getDialogueName(),
				nodeId, prevInteractionId, statement, -1));
		dataController.storeLoggedDialogue(dialogue);
	}
	
	/**
	 * nextNodeId receives the reply id chosen by the user, and is kept on the USER entry.
	 */
	public void addLoggedUserInteraction(long timestamps, String userName,
			LoggedDialogue dialogue, String nodeId, int prevInteractionId,
			String userReplyStatement, int nextNodeId)
					throws DatabaseException, IOException {
		dialogue.getInteractionList().add(new WoolLoggedInteraction(timestamps,
				WoolMessageSource.USER, userName, dialogue.getDialogueName(),
				nodeId, prevInteractionId, userReplyStatement, nextNodeId));
		dataController.storeLoggedDialogue(dialogue);
	}
	
	/**
	 * Order matters: the flagged dialogue is stored, then the model is reloaded, the dialogue name
	 * is added and the model is stored, and only then does the onDialogueCompleted hook run.
	 */
	public void setDialogueCompleted(LoggedDialogue dialogue)
			throws DatabaseException, IOException {
		dialogue.setCompleted(true);
		dataController.storeLoggedDialogue(dialogue);
		loadUserModel();
		getUserModel().getDataObject().addCompletedDialogue(
				dialogue.getDialogueName());
		storeUserModel();
		onDialogueCompleted(dialogue);
	}
	
	/**
	 * Unlike completion, this leaves the UserModel alone and calls no hook.
	 */
	public void setDialogueCancelled(LoggedDialogue dialogue)
			throws DatabaseException, IOException {
		dialogue.setCancelled(true);
		dataController.storeLoggedDialogue(dialogue);
	}
	
	public void setUserLanguage(String language)
			throws DatabaseException, IOException {
		loadUserModel();
		getUserModel().getDataObject().setLanguage(language);
		storeUserModel();
	}

	/**
	 * The model is reloaded once, every change in the batch is applied in order, and the model is
	 * stored once. Change types other than Put, Remove and Clear are skipped. Database and IO
	 * errors are logged and swallowed, so the variable store keeps the change even when the model
	 * was not saved.
	 */
	@Override
	public void onChange(WoolVariableStore store,
			List<WoolVariableStoreChange> changes) {
		// Shadows the static logger, naming it after the runtime subclass.
		org.slf4j.Logger logger =
				ServiceManager.getLogger(getClass().getSimpleName());
		try {
			loadUserModel();
			UserData userData = userModel.getDataObject();
			for (WoolVariableStoreChange change : changes) {
				if (change instanceof WoolVariableStoreChange.Put) {
					onPutVariable(userData, (WoolVariableStoreChange.Put)change);
				} else if (change instanceof WoolVariableStoreChange.Remove) {
					onRemoveVariable(userData,
							(WoolVariableStoreChange.Remove)change);
				} else if (change instanceof WoolVariableStoreChange.Clear) {
					onClearVariables(userData,
							(WoolVariableStoreChange.Clear)change);
				}
			}
			storeUserModel();
		} catch (DatabaseException e) {
			logger.error("Database error at observable update: " + e.getMessage(),
					e);
		} catch (IOException e) {
			logger.error("Connection error at observable update: " + e.getMessage(),
					e);
		}
	}
	
	/**
	 * Each variable in the put gets a history sample stamped with the put's time; for example
	 * {a=1, b=2} yields two samples. The history is stored even when empty, and the full map is
	 * then saved as external variables.
	 */
	private void onPutVariable(UserData userData,
			WoolVariableStoreChange.Put put)
			throws DatabaseException, IOException {
		List<VariableHistorySample> history = new ArrayList<>();
		for (String variableName : put.getVariables().keySet()) {
			Object value = put.getVariables().get(variableName);
			userData.addUserVariable(variableName, value);
			VariableHistorySample historySample = new VariableHistorySample(userId,
					put.getTime());
			historySample.setVariable(variableName);
			historySample.setValueObject(value);
			history.add(historySample);
		}
		dataController.storeVariableHistory(history);
		dataController.saveExternalVariables(this, put.getVariables(),
				put.getTime());
	}
	
	private void onRemoveVariable(UserData userData,
			WoolVariableStoreChange.Remove remove)
			throws DatabaseException, IOException {
		List<VariableHistorySample> history = new ArrayList<>();
		for (String variableName : remove.getVariableNames()) {
			// Names the user data does not hold produce no sample, so history only records real
			// removals.
			if (userData.getUserVariable(variableName) == null) {
				continue;
			}
			userData.removeUserVariable(variableName);
			VariableHistorySample historySample = new VariableHistorySample(userId,
					remove.getTime());
			historySample.setVariable(variableName);
			historySample.setValueObject(null);
			history.add(historySample);
		}
		if (!history.isEmpty()) {
			dataController.storeVariableHistory(history);
		}
	}
	
	private void onClearVariables(UserData userData,
			WoolVariableStoreChange.Clear clear)
			throws DatabaseException, IOException {
		List<VariableHistorySample> history = new ArrayList<>();
		// Samples are built before clearUserVariables runs, because the list is empty afterwards;
		// each sample records a null value.
		for (UserVariable variable : userData.getUserVariables()) {
			VariableHistorySample historySample = new VariableHistorySample(userId,
					clear.getTime());
			historySample.setVariable(variable.getUserVariableName());
			historySample.setValueObject(null);
			history.add(historySample);
		}
		userData.clearUserVariables();
		if (!history.isEmpty()) {
			dataController.storeVariableHistory(history);
		}
	}
	
	/**
	 * Called from the KnowledgeBase constructor, so fields assigned in a subclass constructor are
	 * not yet set when it runs.
	 */
	protected abstract String getNewUserLanguage();
	
	/**
	 * Runs last in setDialogueCompleted, after both the dialogue and the model are stored.
	 */
	protected void onDialogueCompleted(LoggedDialogue dialogue)
			throws DatabaseException, IOException {
		// By default, no additional actions needed
	}
}
