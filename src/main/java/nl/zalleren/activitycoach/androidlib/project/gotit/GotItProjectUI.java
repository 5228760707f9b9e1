/*
 * Configures the project registered under the code gotit: GotItFragment as main screen, one sync
 * restriction per direction, notification classes, the WOOL init job, unloading and the step-goal
 * reader. All four sync restrictions list the sample tables to include and turn object sync off;
 * the watch read restriction also limits three step tables to a window ending today. The init job
 * and GotItServiceManagerConfig both get the project code read from AppState, and unloadProject
 * clears the ACWoolState whose failed-init flag GotItFragment checks before switching screens.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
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

public class GotItProjectUI extends BaseProjectUI implements PhysicalActivityProject {
	public GotItProjectUI() {
		super("gotit");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return GotItFragment.class;
	}

	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction ret = new SyncRestriction();
		// Non-watch reads cover only linked_sensors_v1, and non-watch writes only
		// user_interaction.
		ret.getSampleTableRestriction().setIncludeTables(
				"linked_sensors_v1");
		ret.setObjectSyncEnabled(false);
		return ret;
	}

	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction ret = new SyncRestriction();
		ret.getSampleTableRestriction().setIncludeTables("user_interaction");
		ret.setObjectSyncEnabled(false);
		return ret;
	}

	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction ret = new SyncRestriction();
		// Names come from the table classes, so weekday_steps here matches the table
		// GotItPhysicalActivityProjectReader queries.
		String stepsTableName = new FitbitActivitySampleTable(
				"steps").getName();
		String stepsDayTableName = new FitbitActivitySampleTable(
				"steps_day").getName();
		String weekdayStepsTableName = new AutomaticGoalTable(
				"weekday_steps").getName();
		ret.getSampleTableRestriction().setIncludeTables(
				"yarrdn_user_models",
				"yarrdn_logged_dialogues",
				"wool_variables",
				"yarrdn_questionnaire_data",
				stepsTableName,
				stepsDayTableName,
				weekdayStepsTableName,
				"fitbit_updates_v1",
				"questionnaire_data",
				"app_notifications"
				);
		LocalDate today = new LocalDate();
		// The window runs from the date seven days before today through today, eight calendar
		// days; older step and goal data falls outside this restriction.
		DateTime stepsStartTime = SyncTimeRangeRestriction.getStartTimeForDate(
				today.minusDays(7));
		DateTime stepsEndTime = SyncTimeRangeRestriction.getEndTimeForDate(
				today);
		ret.addSampleTimeRangeRestriction(stepsTableName, stepsStartTime.getMillis(),
				stepsEndTime.getMillis());
		ret.addSampleTimeRangeRestriction(stepsDayTableName, stepsStartTime.getMillis(),
				stepsEndTime.getMillis());
		ret.addSampleTimeRangeRestriction(weekdayStepsTableName, stepsStartTime.getMillis(),
				stepsEndTime.getMillis());
		ret.setObjectSyncEnabled(false);
		return ret;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction ret = new SyncRestriction();
		ret.getSampleTableRestriction().setIncludeTables(
				"yarrdn_user_models",
				"yarrdn_logged_dialogues",
				"yarrdn_questionnaire_data",
				"wool_variables",
				"questionnaire_data",
				"linked_sensors_v1",
				"app_notifications"
	    );
	    ret.setObjectSyncEnabled(false);
	    return ret;
	}

	@Override
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		AppNotificationClassRepository ret = new AppNotificationClassRepository();
		ret.addAppNotificationClass(new QuestionnaireNotificationClass());
		ret.addAppNotificationClass(new HomeAgentNotificationClass());
		return ret;
	}

	@Override
	public ProjectInitJob getInitProjectJob(Context context) {
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userid = appState.getUserid();
		// AppState must already hold the project and user id; the same project code goes to
		// GotItServiceManagerConfig.
		return new ACWoolProjectInitJob(context, projectCode, userid,
				new GotItServiceManagerConfig(projectCode));
	}

	@Override
	public void unloadProject(Context context) {
		ACWoolState.clear();
	}

	@Override
	public PhysicalActivityProjectReader getPhysicalActvitiyProjectReader() {
		// A new reader each call; it holds no state beyond its constant.
		return new GotItPhysicalActivityProjectReader();
	}
}
