/*
 * Configures the "smartwork" project: which research codes it accepts, its main fragment and
 * theme, which sample tables sync with the server and the watch, its notification classes and its
 * startup and shutdown. getInitProjectJob builds a wool init job around a
 * SmartWorkServiceManagerConfig, which creates the SmartWork user service and data controller.
 * registerListeners creates or reuses the shared SmartWorkRuntime and gives it a new intervention
 * handler. unregisterListeners closes that handler and the plan reminder, and unloadProject clears
 * the wool state and the runtime. getDataModuleUI maps a module key to an icon and a localized,
 * capitalized label.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProject;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProjectReader;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.DataModuleUI;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireNotificationClass;
import nl.zalleren.activitycoach.androidlib.service.ProjectFcmHandler;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolProjectInitJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class SmartWorkProjectUI extends BaseProjectUI
		implements PhysicalActivityProject {
	public SmartWorkProjectUI() {
		super("smartwork");
	}

	/**
	 * Accepts any code the base class accepts, plus two extra literal codes; the extra comparisons
	 * are exact and case-sensitive.
	 */
	@Override
	public boolean validateResearchCode(String code) {
		return super.validateResearchCode(code) ||
				code.equals("smartworkpt") ||
				code.equals("smartworkdk");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return SmartWorkFragment.class;
	}

	@Override
	public Integer getTheme() {
		return R.style.ProjectSmartworkTheme;
	}

	/**
	 * Server reads are limited to the linked-sensor sample table, with object sync turned off.
	 */
	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.getSampleTableRestriction().setIncludeTables(
				"linked_sensors_v1");
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	/**
	 * Server writes are limited to the user interaction sample table, with object sync turned off.
	 */
	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.getSampleTableRestriction().setIncludeTables(
				"user_interaction");
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	/**
	 * Builds the watch read filter in two steps: first the list of included tables, then time
	 * windows for some of them; tables with no window added here, such as wool_variables or
	 * food_diary_prefs, get no range restriction from this method.
	 */
	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		// These names come from the table classes rather than literals, so the same variables must
		// be used in both the include list and the range calls for the entries to match.
		String stepsTable = new FitbitActivitySampleTable("steps").getName();
		String stepsDayTable =
				new FitbitActivitySampleTable("steps_day").getName();
		String goalsTable =
				new AutomaticGoalTable("weekday_steps").getName();
		restriction.getSampleTableRestriction().setIncludeTables(
				"yarrdn_user_models",
				"yarrdn_logged_dialogues", "wool_variables",
				"yarrdn_questionnaire_data",
				stepsTable,
				stepsDayTable,
				goalsTable,
				"fitbit_heart",
				"fitbit_heart_day",
				"fitbit_sleep",
				"fitbit_updates_v1",
				"withings_weight",
				"manual_weight",
				"food_diary",
				"food_diary_prefs",
				"inactivity_notification_dates",
				"questionnaire_data",
				"app_notifications");
		// Today's date in the default time zone; every window below is anchored on it.
		LocalDate today = new LocalDate();
		DateTime todayStart = SyncTimeRangeRestriction.getStartTimeForDate(
				today);
		DateTime todayEnd = SyncTimeRangeRestriction.getEndTimeForDate(today);
		restriction.addSampleTimeRangeRestriction("fitbit_heart",
				todayStart.getMillis(), todayEnd.getMillis());
		restriction.addSampleTimeRangeRestriction(
				"inactivity_notification_dates", todayStart.getMillis(),
				todayEnd.getMillis());
		// Week window from the start of the date seven days back to the end of today: if today is
		// day D, dates D-7 through D, eight dates in all.
		DateTime lastWeekStart = SyncTimeRangeRestriction.getStartTimeForDate(
				today.minusDays(7));
		DateTime lastWeekEnd = SyncTimeRangeRestriction.getEndTimeForDate(today);
		restriction.addSampleTimeRangeRestriction(stepsTable,
				lastWeekStart.getMillis(), lastWeekEnd.getMillis());
		restriction.addSampleTimeRangeRestriction(stepsDayTable,
				lastWeekStart.getMillis(), lastWeekEnd.getMillis());
		restriction.addSampleTimeRangeRestriction("fitbit_heart_day",
				lastWeekStart.getMillis(), lastWeekEnd.getMillis());
		restriction.addSampleTimeRangeRestriction(goalsTable,
				lastWeekStart.getMillis(), lastWeekEnd.getMillis());
		restriction.addSampleTimeRangeRestriction("fitbit_sleep",
				lastWeekStart.getMillis(), lastWeekEnd.getMillis());
		// Month window from the start of the date 30 days back to the end of today, so 31 dates.
		DateTime lastMonthStart = SyncTimeRangeRestriction.getStartTimeForDate(
				today.minusDays(30));
		DateTime lastMonthEnd = SyncTimeRangeRestriction.getEndTimeForDate(today);
		restriction.addSampleTimeRangeRestriction("withings_weight",
				lastMonthStart.getMillis(), lastMonthEnd.getMillis());
		restriction.addSampleTimeRangeRestriction("manual_weight",
				lastMonthStart.getMillis(), lastMonthEnd.getMillis());
		// Food diary entries of the last 30 days, including today
		DateTime foodDiaryTime1 = today.minusDays(29).toDateTime(
				new LocalTime(0, 0, 0), DateTimeZone.UTC);
		// Unlike the other windows, this one is built from UTC midnights rather than the
		// SyncTimeRangeRestriction helpers: it starts at day D-29 and ends at the start of D+1,
		// giving D-29 through D, 30 dates.
		DateTime foodDiaryTime2 = today.plusDays(1).toDateTime(
				new LocalTime(0, 0, 0), DateTimeZone.UTC);
		restriction.addSampleTimeRangeRestriction("food_diary",
				foodDiaryTime1.getMillis(), foodDiaryTime2.getMillis());
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	/**
	 * Tables the app may write to the watch; no time windows are applied.
	 */
	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction restriction = new SyncRestriction();
		restriction.getSampleTableRestriction().setIncludeTables(
				"yarrdn_user_models",
				"yarrdn_logged_dialogues", "yarrdn_questionnaire_data",
				"wool_variables",
				"manual_weight",
				"food_diary",
				"food_diary_prefs",
				"smartwork_exercise_actions",
				"questionnaire_data",
				"linked_sensors_v1",
				"app_notifications");
		restriction.setObjectSyncEnabled(false);
		return restriction;
	}

	/**
	 * A new repository holding three notification classes on each call.
	 */
	@Override
	public AppNotificationClassRepository
	getAppNotificationClassRepository() {
		AppNotificationClassRepository repository =
				new AppNotificationClassRepository();
		repository.addAppNotificationClass(
				new QuestionnaireNotificationClass());
		repository.addAppNotificationClass(
				new SmartWorkPlanNotificationClass());
		repository.addAppNotificationClass(
				new HomeAgentNotificationClass());
		return repository;
	}

	/**
	 * Reads the project code and user id from the AppState singleton, so a project must already be
	 * set there.
	 */
	@Override
	public ProjectInitJob getInitProjectJob(Context context) {
		AppState appState = AppState.getInstance();
		String projectCode = appState.getProject().getCode();
		String userid = appState.getUserid();
		return new ACWoolProjectInitJob(context, projectCode, userid,
				new SmartWorkServiceManagerConfig(context, projectCode));
	}

	/**
	 * Clears the shared wool state and drops the runtime singleton, so the next registerListeners
	 * call creates a fresh runtime.
	 */
	@Override
	public void unloadProject(Context context) {
		ACWoolState.clear();
		SmartWorkRuntime.setInstance(null);
	}

	/**
	 * Reuses an existing runtime if there is one but always installs a new intervention handler.
	 * The returned object must be passed back to unregisterListeners, which casts it.
	 */
	@Override
	public Object registerListeners(Context context) {
		SmartWorkRuntime runtime = SmartWorkRuntime.getInstance();
		if (runtime == null) {
			runtime = new SmartWorkRuntime();
			SmartWorkRuntime.setInstance(runtime);
		}
		SmartWorkListeners listeners = new SmartWorkListeners();
		listeners.planReminder = new SmartWorkPlanReminder(context);
		runtime.setInterventionHandler(
				new SmartWorkInterventionHandler(context));
		return listeners;
	}

	/**
	 * The plan reminder is always closed. The handler is closed and cleared only when a runtime
	 * and handler exist, so a call after unloadProject skips that step.
	 */
	@Override
	public void unregisterListeners(Context context, Object listenersObj) {
		SmartWorkListeners listeners = (SmartWorkListeners) listenersObj;
		listeners.planReminder.close();
		SmartWorkRuntime runtime = SmartWorkRuntime.getInstance();
		if (runtime != null && runtime.getInterventionHandler() != null) {
			runtime.getInterventionHandler().close();
			runtime.setInterventionHandler(null);
		}
	}

	@Override
	public ProjectFcmHandler getProjectFcmHandler() {
		return new SmartWorkFcmHandler();
	}

	@Override
	public PhysicalActivityProjectReader getPhysicalActvitiyProjectReader() {
		return new SmartWorkPhysicalActivityProjectReader();
	}

	/**
	 * Known module keys map to an icon and a translation key; any other key returns null.
	 */
	@Override
	public DataModuleUI getDataModuleUI(Context context, String module) {
		switch (module) {
			case "activity":
				return getDataModuleUI(context, R.drawable.icon_menu_steps,
						"steps");
			case "heart":
				return getDataModuleUI(context, R.drawable.icon_menu_heartrate,
						"heart_rate");
			case "sleep":
				return getDataModuleUI(context, R.drawable.icon_menu_sleep,
						"sleep");
			case "weight":
				return getDataModuleUI(context, R.drawable.icon_menu_weight,
						"body_weight");
			case "nutrition":
				return getDataModuleUI(context, R.drawable.icon_menu_nutrition,
						"nutrition");
			default:
				return null;
		}
	}

	/**
	 * Loads the icon drawable and runs the translated text through initialCapital.
	 */
	private DataModuleUI getDataModuleUI(Context context, int iconResource,
			String textKey) {
		Drawable icon = ContextCompat.getDrawable(context, iconResource);
		String text = initialCapital(I18n.ts(context, textKey));
		return new DataModuleUI(icon, text);
	}

	/**
	 * Upper-cases only the first character, for example "steps" becomes "Steps". Empty text is
	 * returned as is, because substring(0, 1) would throw on it.
	 */
	private String initialCapital(String text) {
		if (text.isEmpty()) return text;
		return text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	/**
	 * Holder for what registerListeners creates, so unregisterListeners can close it later.
	 */
	private static class SmartWorkListeners {
		public SmartWorkPlanReminder planReminder;
	}
}
