/*
 * Supplies the zgtdiameter project's hooks to the shared activity coach framework: its main
 * fragment, settings-menu options, sync restrictions, init job, notification classes and
 * background listeners. The menu options depend on ZGTDiameterState, so they appear only after
 * ZGTDiameterStateLoader has published an instance, and unloadProject clears that instance again.
 * The researcher access option goes through the menu fragment's click handler to open
 * ZGTDiameterUnlockFragment. The demo option posts a dialogue notification that is due at once.
 * registerListeners and unregisterListeners work as a pair: the object returned by the first must
 * be passed to the second.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ProjectInitJob;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProject;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityProjectReader;
import nl.zalleren.activitycoach.androidlib.fragment.menu.MainMenuOption;
import nl.zalleren.activitycoach.androidlib.fragment.menu.SimpleOption;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolProjectInitJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.activitycoach.zgtdiameter.fragment.ZGTDiameterFragment;
import nl.zalleren.activitycoach.zgtdiameter.fragment.ZGTDiameterUnlockFragment;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTDiameterProjectUI extends BaseProjectUI
		implements PhysicalActivityProject {
	/**
	 * Back-stack name under which performSettingsClick records the unlock fragment transaction;
	 * its value is the simple class name followed by "_back".
	 */
	public static final String MENU_BACK_NAME = ZGTDiameterProjectUI.class
			.getSimpleName() + "_back";

	public ZGTDiameterProjectUI() {
		super("zgtdiameter");
	}
	
	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return ZGTDiameterFragment.class;
	}

	/**
	 * Builds the project's settings-menu options. Once state exists, the researcher access option
	 * is always added. The demo dialogue option is added only when the stored settings enable it,
	 * so the list holds zero, one or two items.
	 */
	@Override
	public List<MainMenuOption> getMainMenuItems(Context context) {
		List<MainMenuOption> result = new ArrayList<>();
		ZGTDiameterState state = ZGTDiameterState.getInstance();
		Resources res = context.getResources();
		// Before the state loader has published an instance there are no settings to consult, so
		// an empty list is returned instead of a partial menu.
		if (state == null) return result;
		
		Drawable d = ResourcesCompat.getDrawable(res, R.drawable.icon_settings_lock,
				null);
		String title = I18n.ts(context, "project_zgtdiameter_researcher_access");
		SimpleOption menuItem = new SimpleOption(context, d, title);
		menuItem.setOnClickListener(v -> {
			// Uses the clicked view's context, which onSettingsClick then casts to MainActivity.
			onSettingsClick(v.getContext());
		});
		result.add(menuItem);
		
		if (state.getSettings().getSettingsObj().isDialogueDemoEnabled()) {
			d = ResourcesCompat.getDrawable(res, R.drawable.icon_settings_dialogue, null);
			title = I18n.ts(context, "project_zgtdiameter_demo_dialogue");
			menuItem = new SimpleOption(context, d, title);
			menuItem.setOnClickListener(v -> {
				onDemoDialogueClick(context);
			});
			result.add(menuItem);
		}
		
		return result;
	}

	/**
	 * Hands the fragment change to the menu fragment's click handler instead of running it inside
	 * the click callback; the context must be a MainActivity or the cast fails.
	 */
	private void onSettingsClick(Context context) {
		MainActivity mainActivity = (MainActivity)context;
		mainActivity.getMenuFragment().postClickHandler(
				() -> performSettingsClick(context));
	}

	/**
	 * Starts the demo dialogue by scheduling a dialogue notification that is due now, then closes
	 * settings.
	 */
	private void onDemoDialogueClick(Context context) {
		AppState appState = AppState.getInstance();
		// Nothing is posted unless the project's main fragment is showing, and settings are then
		// left open.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		LocalDateTime now = new LocalDateTime();
		String userId = appState.getUserid();
		DialogueNotificationClass notificationClass =
				new DialogueNotificationClass();
		ProjectNotificationManager notificationManager =
				AppComponents.get(ProjectNotificationManager.class);
		// The notification carries DialogueNotificationClass's id, one of the classes registered
		// in getAppNotificationClassRepository.
		AppNotification newNotification = new AppNotification(userId, now,
				notificationClass.getNotificationClassId());
		newNotification.setPriority(200);
		// An alarm time equal to the creation time makes the notification due immediately.
		newNotification.setAlarmTime(now);
		notificationManager.postScheduleNotification(context, newNotification,
				null);

		((MainActivity)context).getScreenManager().closeSettings();
	}

	/**
	 * Adds ZGTDiameterUnlockFragment over the menu list in the menu fragment's child fragment
	 * manager. Because it adds rather than replaces, the list stays underneath, and the back-stack
	 * entry lets Back remove the unlock screen.
	 */
	private void performSettingsClick(Context context) {
		FragmentManager fm = ((MainActivity)context).getMenuFragment()
				.getChildFragmentManager();
		FragmentTransaction tx = fm.beginTransaction();
		tx.addToBackStack(MENU_BACK_NAME);
		ZGTDiameterUnlockFragment unlockFragment = new ZGTDiameterUnlockFragment();
		tx.add(R.id.fragment_menu_list, unlockFragment);
		tx.commit();
	}

	/**
	 * Read restriction: names the sample tables included in this direction, puts time windows on
	 * two of them and turns off object sync.
	 */
	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction r = new SyncRestriction();
		r.getSampleTableRestriction().setIncludeTables(
				"zgtdiameter_settings",
				"zgtdiameter_messages", "freestylelibre_raw", "predicted_glucose",
				"manual_glucose", "activity_log", "linked_sensors_v1");
		// The activity_log window runs from UTC midnight six days ago to UTC midnight seven days
		// ahead, 13 days in all. If today is day 10, the range is day 4 00:00 to day 17 00:00 UTC.
		LocalDate today = new LocalDate();
		LocalDate logStartDate = today.minusDays(6);
		DateTime logStartTime = logStartDate.toDateTimeAtStartOfDay(DateTimeZone.UTC);
		DateTime logEndTime = today.plusDays(7).toDateTimeAtStartOfDay(DateTimeZone.UTC);
		r.addSampleTimeRangeRestriction("activity_log",
				logStartTime.getMillis(), logEndTime.getMillis());
		// manual_glucose uses SyncTimeRangeRestriction's day boundaries instead of UTC midnight.
		// It covers the same six past days up to the start of tomorrow, so it includes today but
		// no later day.
		logStartTime = SyncTimeRangeRestriction.getStartTimeForDate(logStartDate);
		DateTime logEndDate = SyncTimeRangeRestriction.getStartTimeForDate(
				today.plusDays(1));
		r.addSampleTimeRangeRestriction("manual_glucose",
				logStartTime.getMillis(), logEndDate.getMillis());
		r.setObjectSyncEnabled(false);
		return r;
	}

	/**
	 * Watch read restriction: the step and weekday-goal tables are limited to eight days and
	 * food_diary to thirty, the other listed tables get no time window, and one object table is
	 * included.
	 */
	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction r = new SyncRestriction();
		// Table names come from the table classes, so they match the names those classes report.
		String stepsTable = new FitbitActivitySampleTable("steps").getName();
		String stepsDayTable =
				new FitbitActivitySampleTable("steps_day").getName();
		String weekdayStepsTable =
				new AutomaticGoalTable("weekday_steps").getName();
		r.getSampleTableRestriction().setIncludeTables(
				stepsTable, stepsDayTable, weekdayStepsTable,
				"fitbit_updates_v1", "food_diary",
				"food_diary_prefs",
				"yarrdn_user_models",
				"yarrdn_logged_dialogues", "yarrdn_questionnaire_data", "wool_variables",
				"app_notifications");
		LocalDate today = new LocalDate();
		// Steps window: from the start of the day seven days back through the end of today. For
		// today as day 10, that is day 3 through day 10. The same window is used for all three
		// step tables.
		LocalDate stepsStartDate = today.minusDays(7);
		DateTime stepsStartTime = SyncTimeRangeRestriction
				.getStartTimeForDate(stepsStartDate);
		DateTime stepsEndTime = SyncTimeRangeRestriction.getEndTimeForDate(today);
		r.addSampleTimeRangeRestriction(stepsTable, stepsStartTime.getMillis(),
				stepsEndTime.getMillis());
		r.addSampleTimeRangeRestriction(stepsDayTable,
				stepsStartTime.getMillis(), stepsEndTime.getMillis());
		r.addSampleTimeRangeRestriction(weekdayStepsTable,
				stepsStartTime.getMillis(), stepsEndTime.getMillis());
		// food_diary window: UTC midnight 29 days back to UTC midnight tomorrow, which is 30 whole
		// days including today.
		LocalDate foodDiaryStartDate = today.minusDays(29);
		DateTime foodDiaryStartTime = foodDiaryStartDate.toDateTime(
				new LocalTime(0, 0, 0), DateTimeZone.UTC);
		DateTime foodDiaryEndTime = today.plusDays(1).toDateTime(new LocalTime(
				0, 0, 0), DateTimeZone.UTC);
		r.addSampleTimeRangeRestriction("food_diary",
				foodDiaryStartTime.getMillis(), foodDiaryEndTime.getMillis());
		r.getObjectTableRestriction().setIncludeTables("activity_tree_selection");
		return r;
	}

	/**
	 * Write restriction: only user_interaction samples and no object tables.
	 */
	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		r.getSampleTableRestriction().setIncludeTables("user_interaction");
		r.setObjectSyncEnabled(false);
		return r;
	}

	/**
	 * Watch write restriction lists the project's sample tables with no time range on any of them,
	 * plus the activity_tree_selection object table.
	 */
	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		r.getSampleTableRestriction().setIncludeTables(
				"zgtdiameter_settings",
				"zgtdiameter_messages", "freestylelibre_raw", "predicted_glucose",
				"manual_glucose", "activity_log", "activity_log_edits", "food_diary",
				"food_diary_prefs", "yarrdn_user_models",
				"yarrdn_logged_dialogues",
				"yarrdn_questionnaire_data", "wool_variables", "linked_sensors_v1",
				"app_notifications");
		r.getObjectTableRestriction().setIncludeTables("activity_tree_selection");
		return r;
	}

	/**
	 * The init job takes the current project code and user id from AppState. Its
	 * ZGTDiameterServiceManagerConfig makes the WOOL service manager create this project's user
	 * service and data controller.
	 */
	@Override
	public ProjectInitJob getInitProjectJob(Context context) {
		AppState appState = AppState.getInstance();
		return new ACWoolProjectInitJob(context,
				appState.getProject().getCode(), appState.getUserid(),
				new ZGTDiameterServiceManagerConfig(appState.getProject().getCode()));
	}

	/**
	 * The base unload runs first, then the WOOL state and ZGTDiameterState are cleared. Clearing
	 * ZGTDiameterState matters because the state loader keeps an existing instance rather than
	 * replacing it, so a reloaded project would otherwise see the old settings.
	 */
	@Override
	public void unloadProject(Context context) {
		super.unloadProject(context);
		ACWoolState.clear();
		ZGTDiameterState.setInstance(null);
	}

	/**
	 * Starts the three background listeners and returns them bundled in one object, which
	 * unregisterListeners expects as its data argument.
	 */
	@Override
	public Object registerListeners(Context context) {
		return new ListenerSet(new FitbitNotificationMonitor(context),
				new MotivationalMessagePlanner(context),
				new ZGTDiameterDialoguePlanner(context));
	}

	/**
	 * data must be the ListenerSet from registerListeners; each of its three listeners is closed,
	 * and only the message planner needs the context to close.
	 */
	@Override
	public void unregisterListeners(Context context, Object data) {
		ListenerSet listenerSet = (ListenerSet)data;
		listenerSet.fitbitMonitor.close();
		listenerSet.messagePlanner.close(context);
		listenerSet.dialoguePlanner.close();
	}

	/**
	 * Fresh repository holding the five notification classes this project uses, including
	 * DialogueNotificationClass, whose id the demo dialogue notification carries.
	 */
	@Override
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		AppNotificationClassRepository result =
				new AppNotificationClassRepository();
		result.addAppNotificationClass(new DialogueNotificationClass());
		result.addAppNotificationClass(new DialogueReminderNotificationClass());
		result.addAppNotificationClass(new FitbitSyncNotificationClass());
		result.addAppNotificationClass(new FitbitBatteryNotificationClass());
		result.addAppNotificationClass(new MotivationalMessageNotificationClass());
		return result;
	}

	@Override
	public PhysicalActivityProjectReader getPhysicalActvitiyProjectReader() {
		return new ZGTDiameterPhysicalActivityProjectReader();
	}

	/**
	 * Keeps the three listener instances between registerListeners and unregisterListeners so that
	 * they can be closed later.
	 */
	private static class ListenerSet {
		public FitbitNotificationMonitor fitbitMonitor;
		public MotivationalMessagePlanner messagePlanner;
		public ZGTDiameterDialoguePlanner dialoguePlanner;

		public ListenerSet(FitbitNotificationMonitor fitbitMonitor,
				MotivationalMessagePlanner messagePlanner,
				ZGTDiameterDialoguePlanner dialoguePlanner) {
			this.fitbitMonitor = fitbitMonitor;
			this.messagePlanner = messagePlanner;
			this.dialoguePlanner = dialoguePlanner;
		}
	}
}
