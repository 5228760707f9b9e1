package nl.zalleren.activitycoach.androidlib;

import eu.woolplatform.utils.exception.DatabaseException;

import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.r2d2.dao.DatabaseConnection;

/**
 * This is a database job class that allows subclasses to throw a
 * ProjectInitException, which should not be counted as an error. For
 * ProjectInitException, it is still possible to stop job execution, but the
 * job completion handler can check whether the error is a ProjectInitException
 * and handle it more specifically.
 */
public abstract class ProjectInitJob extends DatabaseJob<Object> {
	/**
	 * Stays false when a ProjectInitException was thrown. In that case getProjectInitException
	 * returns that exception.
	 */
	private boolean projectInitSuccess = false;
	private ProjectInitException projectInitException = null;

	public ProjectInitJob(String project, String user) {
		super(project, user);
	}

	public boolean isProjectInitSuccess() {
		return projectInitSuccess;
	}

	public ProjectInitException getProjectInitException() {
		return projectInitException;
	}

	/**
	 * Final, so subclasses implement runProjectInitJob instead. A ProjectInitException is kept
	 * rather than thrown, so callers must check isProjectInitSuccess as well as isSuccess. A
	 * DatabaseException still propagates. The result is always null.
	 */
	@Override
	protected final Object runDatabaseJob(DatabaseConnection connection,
			String project, String user)
			throws DatabaseException {
		try {
			runProjectInitJob(connection, project, user);
			projectInitSuccess = true;
		}
		catch (ProjectInitException e) {
			projectInitException = e;
		}
		return null;
	}

	protected abstract void runProjectInitJob(DatabaseConnection connection,
			String project, String user) throws DatabaseException,
			ProjectInitException;
}
