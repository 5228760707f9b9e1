/*
 * Defines the "bionic" project for the app: its main fragment and theme, the sample tables synced
 * in each direction, its notification classes, and how project state is started and stopped.
 * Initialisation runs as an ACWoolProjectInitJob configured by BionicServiceManagerConfig.
 * registerListeners creates the shared BionicRuntime when none exists, and unloadProject clears it
 * together with the WOOL state. Step goals are read through BionicPhysicalActivityProjectReader.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProject;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProjectReader;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireNotificationClass;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolProjectInitJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class BionicProjectUI extends BaseProjectUI implements PhysicalActivityProject {
	public BionicProjectUI() {
		super("bionic");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return BionicFragment.class;
	}

	@Override
	public Integer getTheme() {
		return R.style.ProjectBionicTheme;
	}

	/**
	 * Reads only the exercise and linked sensor tables; all four restrictions turn object sync
	 * off.
	 */
	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction syncRestriction = new SyncRestriction();
		syncRestriction.getSampleTableRestriction().setIncludeTables(
				"bionic_exercises", "linked_sensors_v1");
		syncRestriction.setObjectSyncEnabled(false);
		return syncRestriction;
	}

	/**
	 * Writes only user interaction samples.
	 */
	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction syncRestriction = new SyncRestriction();
		syncRestriction.getSampleTableRestriction().setIncludeTables(
				"user_interaction");
		syncRestriction.setObjectSyncEnabled(false);
		return syncRestriction;
	}

	/**
	 * Lists the tables to read, and limits only the steps, daily steps and goal tables to a time
	 * window; the other tables sync without a time limit.
	 */
	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction syncRestriction = new SyncRestriction();
		String stepsTable = new FitbitActivitySampleTable("steps").getName();
		String stepsDayTable = new FitbitActivitySampleTable("steps_day").getName();
		String weekdayStepsTable = new AutomaticGoalTable("weekday_steps").getName();
		syncRestriction.getSampleTableRestriction()
				.setIncludeTables(
						"yarrdn_user_models",
						"yarrdn_logged_dialogues",
						"yarrdn_questionnaire_data",
						"wool_variables",
						stepsTable,
						stepsDayTable,
						weekdayStepsTable,
						"fitbit_updates_v1",
						"questionnaire_data",
						"app_notifications");
		LocalDate todayDate = new LocalDate();
		// The window runs from the start of the day seven days before today to the end of today,
		// so it covers eight calendar days. new LocalDate() is today in the default time zone.
		DateTime startDateTime =
				SyncTimeRangeRestriction.getStartTimeForDate(todayDate.minusDays(7));
		DateTime endDateTime = SyncTimeRangeRestriction.getEndTimeForDate(todayDate);
		syncRestriction.addSampleTimeRangeRestriction(stepsTable, startDateTime.getMillis(),
				endDateTime.getMillis());
		syncRestriction.addSampleTimeRangeRestriction(stepsDayTable,
				startDateTime.getMillis(), endDateTime.getMillis());
		syncRestriction.addSampleTimeRangeRestriction(weekdayStepsTable,
				startDateTime.getMillis(), endDateTime.getMillis());
		syncRestriction.setObjectSyncEnabled(false);
		return syncRestriction;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		// Writes back the dialogue, questionnaire, exercise, linked sensor and notification
		// tables.
		SyncRestriction syncRestriction = new SyncRestriction();
		syncRestriction.getSampleTableRestriction()
				.setIncludeTables(
						"yarrdn_user_models",
						"yarrdn_logged_dialogues",
						"yarrdn_questionnaire_data",
						"wool_variables",
						"bionic_exercises",
						"questionnaire_data",
						"linked_sensors_v1",
						"app_notifications");
		syncRestriction.setObjectSyncEnabled(false);
		return syncRestriction;
	}

	@Override
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		// Only questionnaire and home agent notifications are handled.
		AppNotificationClassRepository repository = new AppNotificationClassRepository();
		repository.addAppNotificationClass(new QuestionnaireNotificationClass());
        repository.addAppNotificationClass(new HomeAgentNotificationClass());
		return repository;
	}

	@Override
	public ProjectInitJob getInitProjectJob(Context context) {
		// Reads the project code and user at call time, so both must already be set in AppState.
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userid = appState.getUserid();
		BionicServiceManagerConfig serviceManagerConfig =
				new BionicServiceManagerConfig(context, projectCode);
		return new ACWoolProjectInitJob(context, projectCode, userid,
				serviceManagerConfig);
	}

	@Override
	public void unloadProject(Context context) {
		ACWoolState.clear();
		// Nulling the instance makes the next registerListeners create a fresh runtime.
		BionicRuntime.setInstance(null);
	}

	@Override
	public Object registerListeners(Context context) {
		// An existing instance is reused, so repeated calls return the same runtime as the
		// listener state.
		BionicRuntime runtime = BionicRuntime.getInstance();
		if (runtime == null) {
			runtime = new BionicRuntime();
			BionicRuntime.setInstance(runtime);
		}
		return runtime;
	}

	@Override
	public void unregisterListeners(Context context, Object listenersState) {
		// Adds no Bionic-specific teardown; the runtime stays in place until unloadProject.
		super.unregisterListeners(context, listenersState);
	}

    @Override
    public PhysicalActivityProjectReader getPhysicalActvitiyProjectReader() {
        return new BionicPhysicalActivityProjectReader();
    }
}
