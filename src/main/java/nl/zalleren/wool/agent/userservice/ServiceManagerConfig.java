package nl.zalleren.wool.agent.userservice;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.io.IOException;

import nl.zalleren.wool.agent.userservice.knowledgebase.KnowledgeBase;
import nl.zalleren.wool.agent.userservice.knowledgebase.data.DataController;

/**
 * Global configuration of the WOOL agent service: it creates the data
 * controller, knowledge base and user service of each user. The application
 * sets the instance with setInstance() before it creates the ServiceManager.
 */
public abstract class ServiceManagerConfig {
	private static final Object LOCK = new Object();
	private static ServiceManagerConfig instance = null;

	public ServiceManagerConfig() {
	}

	/**
	 * Returns the configuration that was set with setInstance().
	 *
	 * @return the configuration
	 * @throws IllegalStateException if no configuration was set
	 */
	public static ServiceManagerConfig getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				throw new IllegalStateException(
						"ServiceManagerConfig instance not set");
			}
			return instance;
		}
	}

	public static void setInstance(ServiceManagerConfig config) {
		synchronized (LOCK) {
			instance = config;
		}
	}

	/**
	 * Creates the data controller through which the knowledge base of the
	 * specified user reads and writes data.
	 *
	 * @param userId the user ID
	 * @return the data controller
	 * @throws IOException if a communication error occurs
	 */
	public abstract DataController createDataController(String userId)
			throws IOException;

	/**
	 * Creates the knowledge base of the specified user.
	 *
	 * @param userId the user ID
	 * @param variableStore the WOOL variable store of the user
	 * @param dataController the data controller
	 * @return the knowledge base
	 * @throws DatabaseException if a database error occurs
	 * @throws IOException if a communication error occurs
	 */
	public abstract KnowledgeBase createKnowledgeBase(String userId,
			WoolVariableStore variableStore, DataController dataController)
			throws DatabaseException, IOException;

	/**
	 * Creates the user service of the specified user.
	 *
	 * @param userId the user ID
	 * @param manager the service manager
	 * @param dataController the data controller of the user
	 * @return the user service
	 * @throws DatabaseException if a database error occurs
	 * @throws IOException if a communication error occurs
	 */
	public abstract UserService createUserService(String userId,
			ServiceManager manager, DataController dataController)
			throws DatabaseException, IOException;
}
