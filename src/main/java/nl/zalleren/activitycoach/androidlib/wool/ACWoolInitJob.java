/*
 * Builds the WOOL services inside a database job. It hands the job's database connection to the
 * config, installs the config as the global ServiceManagerConfig instance, creates a
 * ServiceManager from the config's file loader, and obtains the user's active UserService. Results
 * stay on the job for a listener such as ACWoolInitListener to read. A ParseException is kept
 * instead of thrown. IOExceptions are rethrown as RuntimeException.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.log.Slf4jLoggerFactory;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.ServiceManagerConfig;
import nl.zalleren.wool.agent.userservice.UserService;

/**
 * A database job that initializes the WOOL components.
 */
public class ACWoolInitJob extends DatabaseJob<Object> {
	private ACWoolServiceManagerConfig config;
	private Context context;

	/**
	 * True only after both the service manager and the user service were obtained. Otherwise the
	 * getters may return null, and after a parse failure getParseException holds the cause.
	 */
	private boolean success = false;
	private ParseException parseException = null;
	private ServiceManager serviceManager = null;
	private UserService userService = null;

	/**
	 * Create the WOOL initialization job.
	 *
	 * @param context the context
	 * @param project the project code
	 * @param user the user ID
	 * @param config the WOOL service manager configuration
	 */
	public ACWoolInitJob(Context context, String project, String user,
			ACWoolServiceManagerConfig config) {
		super(project, user);
		this.context = context;
		this.config = config;
	}

	public ACWoolServiceManagerConfig getConfig() {
		return config;
	}

	public boolean isInitSuccess() {
		return success;
	}

	public ParseException getParseException() {
		return parseException;
	}

	public ServiceManager getServiceManager() {
		return serviceManager;
	}

	public UserService getUserService() {
		return userService;
	}

	@Override
	protected Object runDatabaseJob(DatabaseConnection connection,
			String project, String user) throws DatabaseException {
		// The logger factory and the global config, now holding this connection, are set before
		// the ServiceManager is constructed.
		ServiceManager.setLoggerFactory(new Slf4jLoggerFactory());
		config.setDatabaseConnection(connection);
		ServiceManagerConfig.setInstance(config);
		try {
			serviceManager = new ServiceManager(config.createWoolFileLoader(
					context));
		} catch (ParseException e) {
			parseException = e;
			return null;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		try {
			userService = serviceManager.getActiveUserService(user);
		} catch (IOException e) {
			throw new RuntimeException("Unexpected communication error: " +
					e.getMessage(), e);
		}
		success = true;
		return null;
	}
}
