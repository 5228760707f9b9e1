/*
 * Implements the WOOL knowledge base's DataController on the app's local database, scoped to one
 * project and one user. Each public method wraps a private doX(Database) callback in
 * runOnDatabase, which opens a connection from DatabaseLoader, initialises the project database,
 * runs the callback and closes the connection even when the callback throws. Every query filters
 * on the user given at construction, and writes hand model objects to insert or update on a named
 * table. Void operations use callbacks that return null only to fit the generic DatabaseRunner
 * type.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueTable;
import nl.zalleren.r2d2.client.model.wool.UserModel;
import nl.zalleren.r2d2.client.model.wool.UserModelTable;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

import org.joda.time.DateTime;

public class ACWoolDataController implements DataController {
	/**
	 * Project passed to DatabaseLoader.initSampleDatabase on every runOnDatabase call.
	 */
	private String project;
	/**
	 * Value of the "user" column that every query matches, and the user that resetUser purges.
	 */
	private String user;
	private DatabaseConnection dbConn;

	public ACWoolDataController(String project, String user,
			DatabaseConnection dbConn) {
		this.project = project;
		this.user = user;
		this.dbConn = dbConn;
	}

	/**
	 * ACWoolDatabaseJob.runDatabaseJob calls this with its own connection before running its WOOL
	 * job.
	 */
	public void setDatabaseConnection(DatabaseConnection dbConn) {
		this.dbConn = dbConn;
	}

	public DatabaseConnection getDatabaseConnection() {
		return dbConn;
	}

	@Override
	public void createDatabaseForUser() throws DatabaseException, IOException {
		// Do nothing (database is initialized with DatabaseLoader)
	}

	@Override
	public boolean databaseExists() throws DatabaseException, IOException {
		// Each call opens and closes a connection through getUserModel; a null user model counts
		// as no database.
		return (getUserModel() != null);
	}

	@Override
	public UserModel getUserModel() throws DatabaseException, IOException {
		return runOnDatabase(this::doGetUserModel);
	}

	private UserModel doGetUserModel(Database db) throws DatabaseException {
		// No sort is given, so selectOne returns whichever row the database yields for this user;
		// databaseExists depends on a null result here when there is none.
		DatabaseCriteria crit = new DatabaseCriteria.Equal("user", this.user);
		return db.selectOne(new UserModelTable(), crit, null);
	}

	@Override
	public LoggedDialogue findLoggedDialogue(String ID)
			throws DatabaseException, IOException {
		return runOnDatabase(db -> doFindLoggedDialogue(db, ID));
	}

	private LoggedDialogue doFindLoggedDialogue(Database db, String ID)
			throws DatabaseException {
		// Both conditions must hold, so an ID belonging to another user is not found.
		DatabaseCriteria crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", this.user),
				new DatabaseCriteria.Equal("id", ID));
		return db.selectOne(new LoggedDialogueTable(), crit, null);
	}

	@Override
	public LoggedDialogue findLastLoggedDialogueWithName(String dialogueName)
			throws DatabaseException, IOException {
		return runOnDatabase(db -> doFindLastLoggedDialogueWithName(db,
				dialogueName));
	}

	private LoggedDialogue doFindLastLoggedDialogueWithName(Database db,
			String dialogueName) throws DatabaseException {
		DatabaseCriteria crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", this.user),
				new DatabaseCriteria.Equal("dialogueName", dialogueName));
		// The utcTime sort flag is false here and true in doGetLoggedDialogues, so selectOne takes
		// the first row of the order opposite to that full listing.
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", false) };
		return db.selectOne(new LoggedDialogueTable(), crit, sort);
	}

	@Override
	public List<LoggedDialogue> getLoggedDialogues()
			throws DatabaseException, IOException {
		return runOnDatabase(this::doGetLoggedDialogues);
	}

	private List<LoggedDialogue> doGetLoggedDialogues(Database db)
			throws DatabaseException {
		DatabaseCriteria crit = new DatabaseCriteria.Equal("user", this.user);
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true) };
		// Returns all of this user's logged dialogues, ordered on utcTime with the flag set to
		// true.
		return db.select(new LoggedDialogueTable(), crit, 0, sort);
	}

	@Override
	public List<QuestionnaireData> getQuestionnaireData()
			throws DatabaseException, IOException {
		return runOnDatabase(this::doGetQuestionnaireData);
	}

	private List<QuestionnaireData> doGetQuestionnaireData(Database db)
			throws DatabaseException {
		DatabaseCriteria crit = new DatabaseCriteria.Equal("user", this.user);
		// No sort is passed, so rows come back in whatever order the database returns them.
		return db.select(new QuestionnaireDataTable(), crit, 0, null);
	}

	@Override
	public QuestionnaireData getQuestionnaireDataForDialogue(String dialogueID)
			throws DatabaseException, IOException {
		return runOnDatabase(db -> doGetQuestionnaireDataForDialogue(db,
				dialogueID));
	}

	private QuestionnaireData doGetQuestionnaireDataForDialogue(Database db,
			String dialogueID) throws DatabaseException {
		// Matches on the dialogueId column together with the user.
		DatabaseCriteria crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", this.user),
				new DatabaseCriteria.Equal("dialogueId", dialogueID));
		return db.selectOne(new QuestionnaireDataTable(), crit, null);
	}

	@Override
	public QuestionnaireData getLastQuestionnaireDataForDialogueName(
			String questionnaireName) throws DatabaseException, IOException {
		return runOnDatabase(db ->
				doGetLastQuestionnaireDataForDialogueName(db, questionnaireName));
	}

	private QuestionnaireData doGetLastQuestionnaireDataForDialogueName(
			Database db, String questionnaireName) throws DatabaseException {
		// Matches on the questionnaireName column together with the user, and passes no sort to
		// selectOne.
		DatabaseCriteria crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", this.user),
				new DatabaseCriteria.Equal("questionnaireName", questionnaireName));
		return db.selectOne(new QuestionnaireDataTable(), crit, null);
	}

	@Override
	public Map<String, Object> readExternalVariables(KnowledgeBase kb,
			Collection<String> variables, boolean initialLoad)
			throws DatabaseException, IOException {
		// A new empty map is returned on every call whatever variable names are asked for; the
		// database is not consulted.
		return new LinkedHashMap<>();
	}

	@Override
	public void saveExternalVariables(KnowledgeBase kb,
			Map<String, ?> variables, DateTime persistUntil)
			throws DatabaseException, IOException {
	}

	@Override
	public void createNewUserModel(UserModel userModel)
			throws DatabaseException, IOException {
		// The callback's null result is discarded.
		runOnDatabase(db -> doCreateNewUserModel(db, userModel));
	}

	private Object doCreateNewUserModel(Database db, UserModel userModel)
			throws DatabaseException {
		// Adds a new row; storeUserModel later writes to the same table with update.
		db.insert("yarrdn_user_models", userModel);
		return null;
	}

	@Override
	public void createNewLoggedDialogue(LoggedDialogue loggedDialogue)
			throws DatabaseException, IOException {
		// Same pattern as createNewUserModel, targeting the logged dialogues table.
		runOnDatabase(db -> doCreateNewLoggedDialogue(db,
				loggedDialogue));
	}

	private Object doCreateNewLoggedDialogue(Database db,
			LoggedDialogue loggedDialogue)
			throws DatabaseException {
		db.insert("yarrdn_logged_dialogues", loggedDialogue);
		return null;
	}

	@Override
	public void createNewQuestionnaireData(QuestionnaireData questionnaireData)
			throws DatabaseException, IOException {
		runOnDatabase(db -> doCreateNewQuestionnaireData(db,
				questionnaireData));
	}

	private Object doCreateNewQuestionnaireData(Database db,
			QuestionnaireData questionnaireData) throws DatabaseException {
		db.insert("yarrdn_questionnaire_data", questionnaireData);
		return null;
	}

	@Override
	public void storeUserModel(UserModel userModel) throws DatabaseException,
			IOException {
		// Updates the existing row for this model; createNewUserModel inserts it first.
		runOnDatabase(db -> doStoreUserModel(db, userModel));
	}

	private Object doStoreUserModel(Database db, UserModel userModel)
			throws DatabaseException {
		db.update("yarrdn_user_models", userModel);
		return null;
	}

	@Override
	public void storeLoggedDialogue(LoggedDialogue loggedDialogue)
			throws DatabaseException, IOException {
		runOnDatabase(db -> doStoreLoggedDialogue(db, loggedDialogue));
	}

	private Object doStoreLoggedDialogue(Database db,
			LoggedDialogue loggedDialogue) throws DatabaseException {
		db.update("yarrdn_logged_dialogues", loggedDialogue);
		return null;
	}

	@Override
	public void storeQuestionnaireData(QuestionnaireData questionnaireData)
			throws DatabaseException, IOException {
		runOnDatabase(db -> doStoreQuestionnaireData(db, questionnaireData));
	}

	private Object doStoreQuestionnaireData(Database db,
			QuestionnaireData questionnaireData) throws DatabaseException {
		db.update("yarrdn_questionnaire_data", questionnaireData);
		return null;
	}

	@Override
	public void storeVariableHistory(List<VariableHistorySample> samples)
			throws DatabaseException, IOException {
		runOnDatabase(db -> doStoreVariableHistory(db, samples));
	}

	private Object doStoreVariableHistory(Database db,
			List<VariableHistorySample> samples) throws DatabaseException {
		// The whole list goes to a single insert call.
		db.insert("wool_variables", samples);
		return null;
	}

	@Override
	public void resetUser() throws DatabaseException, IOException {
		runOnDatabase(this::doResetUser);
	}

	private Object doResetUser(Database db) throws DatabaseException {
		// Delegates to Database.purgeUser with the user fixed at construction, not with a
		// caller-supplied name.
		db.purgeUser(this.user);
		return null;
	}

	/**
	 * Opens a new connection through DatabaseLoader on each call, so a DataController method that
	 * makes several calls opens and closes that many connections.
	 */
	protected <T> T runOnDatabase(DatabaseRunner<T> runner)
			throws DatabaseException, IOException {
		DatabaseConnection dbConn = DatabaseLoader.openConnection();
		try {
			// The project database is initialised on every call before the runner sees it.
			Database db = DatabaseLoader.initSampleDatabase(dbConn, project);
			return runner.run(db);
		} finally {
			// Runs in finally, so the connection is closed even when initialisation or the runner
			// throws.
			dbConn.close();
		}
	}

	/**
	 * Own functional interface so lambdas and method references can throw the checked
	 * DatabaseException, which the java.util.function types do not allow.
	 */
	protected interface DatabaseRunner<T> {
		T run(Database db) throws DatabaseException;
	}
}
