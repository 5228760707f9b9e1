/*
 * Supplies the WOOL test project's service components and lists the languages and dialogue names
 * found by the given file loader. The constructor scans the loader's files once.
 * createWoolFileLoader later returns that same loader whatever context it is given, and every data
 * controller it creates receives the stored initial variables.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.parser.WoolFileDescription;
import eu.woolplatform.wool.parser.WoolFileLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.wool.ACWoolServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

public class WoolTestServiceManagerConfig
		extends ACWoolServiceManagerConfig {
	private WoolFileLoader fileLoader;
	private Map<String,Object> initVars;
	private List<String> languages;
	private List<String> dialogues = new ArrayList<>();

	public WoolTestServiceManagerConfig(String project,
			WoolTestFileLoader fileLoader, Map<String,Object> initVars) {
		super(project);
		this.fileLoader = fileLoader;
		this.initVars = initVars;

		// Load available languages and dialogues
		List<WoolFileDescription> woolFiles = fileLoader.listWoolFiles();
		// A LinkedHashSet drops repeated languages but keeps the order in which files first name
		// them.
		Set<String> languageSet = new LinkedHashSet<>();
		for (WoolFileDescription woolFile : woolFiles) {
			languageSet.add(woolFile.getLanguage());

			// Add dialogue name
			String dialogueName = woolFile.getFilePath().replaceAll(
					"\\.[^.]+$", "");
			// The regex strips only the last extension, so "intro/start.wool" becomes
			// "intro/start" and "a.b.wool" becomes "a.b". The contains check keeps one entry per
			// name, so a dialogue found in several languages is listed once, in first-seen order.
			if (!dialogues.contains(dialogueName)) {
				dialogues.add(dialogueName);
			}
		}
		languages = new ArrayList<>(languageSet);
	}

	@Override
	public UserService createUserService(String userId,
			ServiceManager serviceManager, DataController dataController)
			throws DatabaseException, IOException {
		return new WoolTestUserService(userId, serviceManager,
				dataController);
	}

	@Override
	public DataController createDataController(String userID)
			throws IOException {
		return new WoolTestDataController(getProject(), userID,
				getDatabaseConnection(), initVars);
	}

	@Override
	public WoolFileLoader createWoolFileLoader(Context context) {
		return fileLoader;
	}

	/**
	 * This getter and getDialogues return the internal lists themselves, so a caller that changes
	 * them changes this config's state.
	 */
	public List<String> getLanguages() {
		return languages;
	}

	public List<String> getDialogues() {
		return dialogues;
	}
}
