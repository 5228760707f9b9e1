/*
 * Runs a project's initial sync, then reads the user's linked sensors and unfinished notifications
 * from the sample database, stores them in AppState, runs project initialization, and finally
 * marks the sync done, starts project services and notifications, and asks the screen manager to
 * redraw. Each stage starts from the completion callback of the one before. Each callback first
 * checks the destroyed flag and that the app state still maps to this fragment, so a stage that
 * finishes after teardown or a screen change is dropped. Sync, read and init errors are shown as a
 * toast, while cancellations are ignored.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ProjectInitRunner;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.service.R2D2DatabaseSynchronizer;
import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.notification.AppNotificationTable;
import nl.zalleren.r2d2.client.sensor.BaseSensor;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

/**
 * This screen shows that the initial sync of a project is active. If the sync
 * and project initialization are complete then it updates the screen.
 */
public class WaitInitialProjectSyncFragment
		extends ActivityCoachFragment {
	/**
	 * Set in onAttach and later used for its screen manager once project initialization completes.
	 */
	private MainActivity activity;
	private String projectCode;
	private String user;
	private R2D2DatabaseSynchronizer r2d2Sync = null;
	private ProjectInitRunner projectInitRunner = null;
	/**
	 * Set once by handleDestroy and never reset; every later callback checks it and returns, since
	 * a sync or job can still call back after cancel.
	 */
	private boolean destroyed = false;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast requires the host activity to be a MainActivity; any other host fails here with
		// a ClassCastException.
		activity = (MainActivity)context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_wait_initial_project_sync,
				container, false);
		Context context = getContext();
		TextView loadingText = view.findViewById(R.id.loading);
		loadingText.setText(I18n.t(context, "loading_data"));
		TextView waitMinutesText = view.findViewById(R.id.wait_minutes);
		waitMinutesText.setText(I18n.t(context, "wait_minutes"));
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Context context = getContext();
		// If the app state no longer selects this fragment as the main screen, no sync is started
		// and the fields stay unset.
		if (ScreenManager.getMainFragmentForState(context) != getClass()) return;
		AppState appState = AppState.getInstance();
		projectCode = appState.getProject().getCode();
		user = appState.getUserid();
		r2d2Sync = new R2D2DatabaseSynchronizer(context);
		r2d2Sync.startSync(R2D2DatabaseSynchronizer.SyncType.INITIAL_SYNC,
				new InitialSyncListener());
	}

	/**
	 * Called from both onDestroy and onDetach; the flag turns the second call into a no-op, and
	 * nulling the fields keeps a cancelled sync or stopped runner from being touched again.
	 */
	private void handleDestroy() {
		if (destroyed) return;
		destroyed = true;
		if (r2d2Sync != null) {
			r2d2Sync.cancel();
			r2d2Sync = null;
		}
		if (projectInitRunner != null) {
			projectInitRunner.stop();
			projectInitRunner = null;
		}
	}

	@Override
	public void onDestroy() {
		handleDestroy();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		handleDestroy();
		super.onDetach();
	}

	private void onInitialSyncComplete() {
		Context context = getContext();
		if (destroyed) return;
		if (ScreenManager.getMainFragmentForState(context) != getClass()) return;
		postDatabaseJob(new ReadDatabaseStateJob(),
				new ReadDatabaseStateListener());
	}

	private class InitialSyncListener
			implements R2D2DatabaseSynchronizer.SyncListener {
		@Override
		public void syncComplete() {
			onInitialSyncComplete();
		}

		@Override
		public void syncError(Exception exception) {
			WaitInitialProjectSyncFragment.this.showError(exception);
		}

		/**
		 * A cancelled sync shows no toast and starts no later stage.
		 */
		@Override
		public void syncCancelled() {
			// Do nothing.
		}
	}

	/**
	 * The job object carries its results from the database job back to onSuccess through these two
	 * fields; the returned Object is always null and unused.
	 */
	private class ReadDatabaseStateJob extends DatabaseJob<Object> {
		private List<LinkedSensor> linkedSensors;
		private List<AppNotification> notifications;

		public ReadDatabaseStateJob() {
			// Uses the project code and user read in onActivityCreated, so the job must not be
			// built before that.
			super(projectCode, user);
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String projectCode, String userid) throws DatabaseException {
			readDatabaseState(this, connection);
			return null;
		}
	}

	private void readDatabaseState(ReadDatabaseStateJob job,
			DatabaseConnection connection) throws DatabaseException {
		// The sample database is initialized for this project before both reads use it.
		Database db = DatabaseLoader.initSampleDatabase(connection, projectCode);
		readLinkedSensors(job, db);
		readScheduledNotifications(job, db);
	}

	private void readLinkedSensors(ReadDatabaseStateJob job, Database db)
			throws DatabaseException {
		LinkedSensorTable sensorTable = new LinkedSensorTable();
		// The sensors to check come from the project definition, not the database, and a database
		// query runs for each of them.
		List<BaseSensor> sensors = ProjectUIRepository.findProjectByCode(
				projectCode).getProjectSensors(getContext(), user);
		// selectOne returns a single record per sensor under this utcTime sort; the boolean is the
		// opposite of the one in the notification query.
		DatabaseSort[] sortList = new DatabaseSort[] {
				new DatabaseSort("utcTime", false)
		};
		List<LinkedSensor> linkedSensors = new ArrayList<>();
		for (BaseSensor sensor : sensors) {
			LinkedSensor linkedSensor = db.selectOne(sensorTable,
					new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", user),
					new DatabaseCriteria.Equal("sensor",
							sensor.getProduct().toString())), sortList);
			// A sensor with no record, or whose selected record is not linked, is left out. For
			// example, with three project sensors where only one has a linked record, the list
			// ends up with one entry.
			if (linkedSensor != null && linkedSensor.isLinked()) {
				linkedSensors.add(linkedSensor);
			}
		}
		job.linkedSensors = linkedSensors;
	}

	private void readScheduledNotifications(ReadDatabaseStateJob job,
			Database db) throws DatabaseException {
		AppNotificationTable sampleTable = new AppNotificationTable();
		// Matches only this user's notifications whose ended column is 0.
		DatabaseCriteria.And criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("ended", 0));
		DatabaseSort[] sortList = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		job.notifications = db.select(sampleTable, criteria, 0, sortList);
	}

	/**
	 * Runs on the job's success callback; stores the read state in AppState before project
	 * initialization starts, so the runner starts after that state is set.
	 */
	private void onReadDatabaseStateComplete(ReadDatabaseStateJob job) {
		Context context = getContext();
		AppState appState = AppState.getInstance();
		if (destroyed) return;
		if (ScreenManager.getMainFragmentForState(context) != getClass()) return;
		appState.setProjectDatabaseState(context, job.linkedSensors,
				job.notifications);
		// Kept in a field so handleDestroy can stop the runner if the fragment goes away mid-init.
		projectInitRunner = new ProjectInitRunner(getContext(),
				new ProjectInitListener());
		projectInitRunner.start();
	}

	/**
	 * Last stage of the chain. The initial-sync flag is set, services and notifications are
	 * started, and only then is the screen updated, so updateScreen runs after the state change.
	 */
	private void onProjectInitComplete(Context context) {
		AppState appState = AppState.getInstance();
		if (destroyed) return;
		if (ScreenManager.getMainFragmentForState(context) != getClass()) return;
		appState.setInitialProjectSync(context, true);

		ServiceManager serviceManager = AppComponents.get(ServiceManager.class);
		// Services are first marked active and then applied to the running set with the context.
		serviceManager.setProjectServicesActive();
		serviceManager.updateActiveServices(context);

		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		notificationManager.initProjectNotifications(context);

		// Project strings are refreshed before the screen update that follows.
		activity.getScreenManager().updateProjectStrings();
		activity.getScreenManager().updateScreen();
	}

	private class ProjectInitListener
			implements ProjectInitRunner.OnProjectInitListener {
		@Override
		public void onProjectInitComplete(Context context) {
			WaitInitialProjectSyncFragment.this.onProjectInitComplete(context);
		}

		@Override
		public void onProjectInitException(Context context, Exception e) {
			// An init failure is shown as a toast, like sync and read errors.
			WaitInitialProjectSyncFragment.this.showError(e);
		}
	}

	private class ReadDatabaseStateListener
			implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			WaitInitialProjectSyncFragment.this.onReadDatabaseStateComplete(
					(ReadDatabaseStateJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			WaitInitialProjectSyncFragment.this.showError(e);
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			WaitInitialProjectSyncFragment.this.showError(e);
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
			// Do nothing.
		}
	}

	/**
	 * Chooses the message by exception type. An HttpClientException or IOException, such as an
	 * IOException from the database job, gives the network_error text, and anything else, such as
	 * a DatabaseException, gives unexpected_error. Nothing is shown once destroyed.
	 */
	private void showError(Exception ex) {
		if (destroyed) return;
		MainActivity activity = (MainActivity)getActivity();
		String errorMsg;
		if (ex instanceof HttpClientException || ex instanceof IOException) {
			errorMsg = I18n.t(activity, "network_error");
		} else {
			errorMsg = I18n.t(activity, "unexpected_error");
		}
		ToastManager.showToast(activity, errorMsg, ToastManager.LENGTH_SHORT);
	}
}
