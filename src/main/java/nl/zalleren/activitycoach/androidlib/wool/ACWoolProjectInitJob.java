/*
 * Runs the WOOL project initialization for a user and publishes the resulting service manager,
 * user service and configuration to the static ACWoolState. runProjectInitJob turns a parse error
 * or failed result into ProjectInitException. It then posts setState to a Handler and blocks on
 * lock until setState sets ready. The Handler binds to the looper of the thread that built this
 * job, so runProjectInitJob must run on another thread or it waits forever.
 */
package nl.zalleren.activitycoach.androidlib.wool;

import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;

import nl.zalleren.activitycoach.androidlib.ProjectInitException;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;

/**
 * The initialization job initializes the WOOL project from the project DAO
 * library.
 */
public class ACWoolProjectInitJob extends ProjectInitJob {
	private Context context;
	private ACWoolServiceManagerConfig config;
	private Handler handler;
	private final Object lock = new Object();
	/**
	 * Guarded by lock. setState sets it to release the waiting thread, even when the job is
	 * cancelled and nothing is published.
	 */
	private boolean ready = false;
	
	/**
	 * Constructor that sets the project code, user ID and service
	 * manager configuration.
	 *
	 * @param context the context
	 * @param project the project code
	 * @param user the user ID
	 * @param config the service manager configuration
	 */
	public ACWoolProjectInitJob(Context context, String project, String user,
			ACWoolServiceManagerConfig config) {
		super(project, user);
		this.context = context;
		this.handler = new Handler();
		this.config = config;
	}
	
	@Override
	protected void runProjectInitJob(DatabaseConnection conn,
			String project, String user)
			throws DatabaseException, ProjectInitException {
		ACWoolInitJob initJob = new ACWoolInitJob(context, project, user,
				config);
		initJob.runDatabaseJob(conn, project, user);
		// The parse error is checked before the success flag, so its message and cause reach the
		// caller.
		ParseException parseException = initJob.getParseException();
		if (parseException != null) {
			throw new ProjectInitException(parseException.getMessage(),
					parseException);
		}
		if (!initJob.isInitSuccess()) {
			throw new ProjectInitException("Failed to init WOOL project");
		}
		
		final ServiceManager servMan = initJob.getServiceManager();
		final UserService userService = initJob.getUserService();
		handler.post(() -> setState(servMan, userService));
		synchronized (lock) {
			while (!ready) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException("Thread interrupted: " +
							e.getMessage(), e);
				}
			}
		}
	}
	
	private void setState(ServiceManager servMan, UserService userService) {
		if (isCancelled()) {
			synchronized (lock) {
				ready = true;
				lock.notifyAll();
				return;
			}
		}
		// ACWoolState notifies its init listener from whichever of these three calls first makes
		// all three values non-null.
		ACWoolState.setServiceConfig(config);
		ACWoolState.setServiceManager(servMan);
		ACWoolState.setUserService(userService);
		synchronized (lock) {
			ready = true;
			lock.notifyAll();
		}
	}
}
