/*
 * Project UI for the project registered as "default". It names the main fragment and builds the
 * sync restrictions for server and watch, reading and writing. It also adds a menu option shown
 * only to demo users and lists the notification classes the project handles. Each getter builds a
 * new object on every call, so callers can change the result without affecting later calls. The
 * watch read restriction is the only one with time windows: heart rate samples from today, and a
 * trailing week for steps, goals and daily heart rate.
 */
package nl.zalleren.activitycoach.androidlib.project.defaultproject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.HomeAgentNotificationClass;
import nl.zalleren.activitycoach.androidlib.fragment.menu.MainMenuOption;
import nl.zalleren.activitycoach.androidlib.fragment.menu.SimpleOption;
import nl.zalleren.activitycoach.androidlib.notification.AppNotificationClassRepository;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireNotificationClass;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityGoalTableCompat;
import nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting.ActivityMeasureCompat;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class DefaultProjectUI extends BaseProjectUI {
	public DefaultProjectUI() {
		super("default");
	}

	@Override
	public Class<? extends ActivityCoachFragment> getMainFragment() {
		return DefaultProjectFragment.class;
	}

	@Override
	public SyncRestriction getSyncReadRestriction() {
		SyncRestriction r = new SyncRestriction();
		// Server reads are limited to the linked_sensors_v1 sample table, and object sync is off.
		r.getSampleTableRestriction().setIncludeTables(
				"linked_sensors_v1");
		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public SyncRestriction getSyncWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		// Nothing is written to the server: both sample and object sync are disabled.
		r.setSampleSyncEnabled(false);
		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public SyncRestriction getSyncWatchReadRestriction() {
		SyncRestriction r = new SyncRestriction();
		String[] includeTables = new String[]{
				new FitbitActivitySampleTable(
						"steps").getName(),
				new FitbitActivitySampleTable(
						"steps_day").getName(),
				new ActivityGoalTableCompat(
						ActivityMeasureCompat.STEPS).getName(),
				"fitbit_heart",
				"fitbit_heart_day",
				"fitbit_updates_v1",
				"app_notifications"
		};
		r.getSampleTableRestriction().setIncludeTables(includeTables);

		// Heart rate sample of today only
		LocalDate today = new LocalDate();
		DateTime fromTime =
				SyncTimeRangeRestriction.getStartTimeForDate(today);
		DateTime toTime =
				SyncTimeRangeRestriction.getEndTimeForDate(today);
		r.addSampleTimeRangeRestriction("fitbit_heart",
				fromTime.getMillis(), toTime.getMillis());

		// Steps, activity goals and daily heart rate data of the last week
		// only
		LocalDate weekAgo = today.minusDays(7);
		// The window runs from the start of the day seven days ago to the end of today. For today
		// D it covers D-7 through D, which is eight calendar days.
		fromTime = SyncTimeRangeRestriction.getStartTimeForDate(weekAgo);
		toTime = SyncTimeRangeRestriction.getEndTimeForDate(today);
		r.addSampleTimeRangeRestriction(includeTables[0], fromTime.getMillis(),
				toTime.getMillis());
		r.addSampleTimeRangeRestriction(includeTables[1], fromTime.getMillis(),
				toTime.getMillis());
		r.addSampleTimeRangeRestriction(includeTables[2], fromTime.getMillis(),
				toTime.getMillis());
		r.addSampleTimeRangeRestriction(includeTables[4], fromTime.getMillis(),
				toTime.getMillis());

		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public SyncRestriction getSyncWatchWriteRestriction() {
		SyncRestriction r = new SyncRestriction();
		// The watch may send linked sensors and app notifications back.
		r.getSampleTableRestriction().setIncludeTables(
				"linked_sensors_v1", "app_notifications");
		r.setObjectSyncEnabled(false);
		return r;
	}

	@Override
	public List<MainMenuOption> getMainMenuItems(Context context) {
		String email = AppState.getInstance().getEmail();
		List<MainMenuOption> options = new ArrayList<>();
		Resources res = context.getResources();

		// Non-demo users get an empty list, so the project adds no menu entries for them.
		if (User.isDemoUser(email)) {
			Drawable icon = ResourcesCompat.getDrawable(res,
					R.drawable.icon_settings_questionnaire, null);
			String label = res.getString(
					R.string.rrddemo_trigger_questionnaire);
			SimpleOption triggerQuestionnaire = new SimpleOption(context,
					icon, label);
			// The view's context is passed on and later cast to MainActivity, so the option must
			// be shown inside that activity.
			triggerQuestionnaire.setOnClickListener((v) -> {
				onTriggerQuestionnaireClick(v.getContext());
			});
			options.add(triggerQuestionnaire);
		}
		return options;
	}

	private void onTriggerQuestionnaireClick(Context context) {
		String userId = AppState.getInstance().getUserid();
		QuestionnaireManager questManager =
				AppComponents.get(QuestionnaireManager.class);
		LocalDateTime now = new LocalDateTime();
		// The "demo_questionnaire" is scheduled with the current time passed in both time
		// arguments, so it applies right away.
		questManager.scheduleQuestionnaire(context, userId, "demo_questionnaire",
				now, null, now);
		MainActivity mainActivity = (MainActivity) context;
		// Settings are closed after scheduling so the user returns to the main screen.
		mainActivity.getScreenManager().closeSettings();
	}

	@Override
	public AppNotificationClassRepository getAppNotificationClassRepository() {
		AppNotificationClassRepository repository =
				new AppNotificationClassRepository();
		// The repository registers the questionnaire and home agent notification classes.
		repository.addAppNotificationClass(
				new QuestionnaireNotificationClass());
		repository.addAppNotificationClass(
				new HomeAgentNotificationClass());
		return repository;
	}
}
