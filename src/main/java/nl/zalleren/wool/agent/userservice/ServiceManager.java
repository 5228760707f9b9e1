package nl.zalleren.wool.agent.userservice;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.i18n.WoolTranslationContext;
import eu.woolplatform.wool.i18n.WoolTranslator;
import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolDialogueDescription;
import eu.woolplatform.wool.parser.WoolFileDescription;
import eu.woolplatform.wool.parser.WoolFileLoader;
import eu.woolplatform.wool.parser.WoolParser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

/**
 * Manages the WOOL dialogues and the user services. At construction it reads
 * all files of the file loader: dialogue files (.wool) are parsed, and
 * translation files (.json) make a dialogue of another language available in
 * the language of the translation file. It keeps one UserService per user,
 * created through the ServiceManagerConfig instance.
 */
public class ServiceManager {
	private static final Object LOGGER_LOCK = new Object();
	private static ILoggerFactory loggerFactory = null;

	private final Object lock = new Object();

	// dialogues parsed from .wool files
	private Map<WoolDialogueDescription,WoolDialogue> dialogues =
			new LinkedHashMap<>();
	// translation files, by the description of the dialogue they produce
	private Map<WoolDialogueDescription,Map<String,Object>> translations =
			new LinkedHashMap<>();
	private List<WoolDialogueDescription> descriptions = new ArrayList<>();
	// translated dialogues by description and user gender
	private Map<WoolDialogueDescription,Map<WoolTranslationContext.Gender,
			WoolDialogue>> translatedDialogues = new HashMap<>();
	private Map<String,UserService> activeUserServices = new HashMap<>();

	/**
	 * Sets the logger factory that getLogger() uses.
	 *
	 * @param factory the logger factory
	 */
	public static void setLoggerFactory(ILoggerFactory factory) {
		synchronized (LOGGER_LOCK) {
			loggerFactory = factory;
		}
	}

	/**
	 * Returns a logger from the logger factory that was set with
	 * setLoggerFactory(). If no factory was set, the logger comes from
	 * AppComponents.
	 *
	 * @param name the logger name
	 * @return the logger
	 */
	public static Logger getLogger(String name) {
		ILoggerFactory factory;
		synchronized (LOGGER_LOCK) {
			factory = loggerFactory;
		}
		if (factory == null)
			return AppComponents.getLogger(name);
		return factory.getLogger(name);
	}

	/**
	 * Returns a logger named after the simple name of the specified class.
	 *
	 * @param cls the class
	 * @return the logger
	 */
	public static Logger getLogger(Class<?> cls) {
		return getLogger(cls.getSimpleName());
	}

	/**
	 * Constructs a new service manager and reads all dialogue files and
	 * translation files of the file loader.
	 *
	 * @param fileLoader the file loader
	 * @throws ParseException if a dialogue or translation file is invalid
	 * @throws IOException if a file can't be read
	 */
	public ServiceManager(WoolFileLoader fileLoader) throws ParseException,
			IOException {
		for (WoolFileDescription file : fileLoader.listWoolFiles()) {
			String path = file.getFilePath();
			WoolDialogueDescription description = new WoolDialogueDescription(
					file.getLanguage(), file.getDialogueName());
			if (path.endsWith(".wool")) {
				try (Reader reader = fileLoader.openFile(file)) {
					dialogues.put(description, WoolParser.parse(file, reader));
				}
			} else if (path.endsWith(".json")) {
				try (Reader reader = fileLoader.openFile(file)) {
					translations.put(description,
							WoolTranslator.readTranslations(file, reader));
				}
			}
		}
		descriptions.addAll(dialogues.keySet());
		for (WoolDialogueDescription description : translations.keySet()) {
			if (!dialogues.containsKey(description) &&
					findSourceDialogue(description.getDialogueName()) != null) {
				descriptions.add(description);
			}
		}
	}

	/**
	 * Returns the descriptions of all available dialogues: one for each
	 * dialogue file and one for each translation file of a dialogue that
	 * exists in another language.
	 *
	 * @return the dialogue descriptions
	 */
	public List<WoolDialogueDescription> getDialogueDescriptions() {
		return new ArrayList<>(descriptions);
	}

	/**
	 * Returns the definition of the specified dialogue. If the dialogue is
	 * available through a translation file, the dialogue is translated with
	 * the gender of the translation context.
	 *
	 * @param description the dialogue description
	 * @param context the translation context (can be null)
	 * @return the dialogue
	 * @throws WoolException if the dialogue doesn't exist
	 */
	public WoolDialogue getDialogueDefinition(
			WoolDialogueDescription description,
			WoolTranslationContext context) throws WoolException {
		WoolDialogue dialogue = dialogues.get(description);
		if (dialogue != null)
			return dialogue;
		Map<String,Object> translation = translations.get(description);
		WoolDialogue source = translation == null ? null :
				findSourceDialogue(description.getDialogueName());
		if (source == null) {
			throw new WoolException(WoolException.Type.DIALOGUE_NOT_FOUND,
					"Dialogue not found: " + description);
		}
		WoolTranslationContext.Gender gender = context == null ? null :
				context.getUserGender();
		synchronized (lock) {
			Map<WoolTranslationContext.Gender,WoolDialogue> genderMap =
					translatedDialogues.get(description);
			if (genderMap == null) {
				genderMap = new HashMap<>();
				translatedDialogues.put(description, genderMap);
			}
			WoolDialogue result = genderMap.get(gender);
			if (result == null) {
				result = new WoolTranslator(context, translation).translate(
						source);
				genderMap.put(gender, result);
			}
			return result;
		}
	}

	/**
	 * Returns the dialogue with the specified name from the first dialogue
	 * file that has it, or null.
	 */
	private WoolDialogue findSourceDialogue(String dialogueName) {
		for (Map.Entry<WoolDialogueDescription,WoolDialogue> entry :
				dialogues.entrySet()) {
			if (entry.getKey().getDialogueName().equals(dialogueName))
				return entry.getValue();
		}
		return null;
	}

	/**
	 * Returns the user service of the specified user. If it doesn't exist
	 * yet, it is created with the data controller and user service of the
	 * ServiceManagerConfig instance.
	 *
	 * @param userId the user ID
	 * @return the user service
	 * @throws DatabaseException if a database error occurs
	 * @throws IOException if a communication error occurs
	 */
	public UserService getActiveUserService(String userId)
			throws DatabaseException, IOException {
		synchronized (lock) {
			UserService service = activeUserServices.get(userId);
			if (service != null)
				return service;
			ServiceManagerConfig config = ServiceManagerConfig.getInstance();
			DataController dataController = config.createDataController(userId);
			service = config.createUserService(userId, this, dataController);
			activeUserServices.put(userId, service);
			return service;
		}
	}
}
