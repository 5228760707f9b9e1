/*
 * Runs the project's overview screen: a list of action points (notification entries) and a weekly
 * goal panel with seven daily progress markers. While the fragment is resumed, a database
 * listener, a Fitbit state listener, a local broadcast receiver and a repeating scheduled task all
 * funnel into updateNotifications. That method posts a ReadWeekGoalJob, which reads the latest
 * goal type and one week of daily achievement samples off the UI thread. On success the entry list
 * is rebuilt only when its texts changed, and the goal panel is always redrawn. The view fields
 * are only filled when the project main fragment is visible, and every later step checks that same
 * condition before touching them.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.CurrentIterator;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.TaskException;
import eu.woolplatform.utils.expressions.EvaluationException;
import eu.woolplatform.utils.expressions.Value;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;
import eu.woolplatform.utils.schedule.TaskScheduler;
import eu.woolplatform.wool.execution.WoolVariableStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.sensor.fitbit.FitbitState;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.activitycoach.zgtdiameter.DialogueNotificationClass;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterViewUtils;
import nl.zalleren.activitycoach.zgtdiameter.view.ZGTDiameterGoalProgressView;
import nl.zalleren.activitycoach.zgtdiameter.view.ZGTDiameterNotificationView;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.sample.Sample;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitDevice;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

public class ZGTDiameterOverviewFragment extends ActivityCoachFragment {
	private MainActivity activity;
	private String project;
	private String user;
	private ScaledViewUtils scaleUtils;

	private LinearLayout notificationContainer;
	private View weekGoalPanel;
	private TextView weekGoalTextView;
	private ZGTDiameterGoalProgressView[] weekGoalProgressViews;

	private TextView currDateView;
	/**
	 * Replaced in onResume and by the date-changed listener; the value first set in onCreateView
	 * is only a placeholder until then.
	 */
	private LocalDate currentDate;
	/**
	 * The listener, receiver and task-id fields below are non-null only between onResume and
	 * onPause. onPause clears each of them so that a second pause unregisters nothing twice.
	 */
	private DatabaseListener dbListener = null;
	private FitbitState.OnStateChangeListener fitbitListener = null;
	private BroadcastReceiver notifReceiver = null;
	private String refreshTaskId = null;
	/**
	 * The entries currently shown, kept so that a refresh with the same texts leaves the views
	 * untouched.
	 */
	private List<NotificationSpec> notifications = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_overview,
				container, false);

		Context context = getContext();
		// When the main project fragment is not visible, the bare layout is returned and none of
		// the view fields are set. onResume and onReadWeekGoal bail out on the same check, so
		// those null fields are never read.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		scaleUtils = new ScaledViewUtils(context);
		notificationContainer = (LinearLayout)view.findViewById(
				R.id.notification_container);
		weekGoalPanel = view.findViewById(R.id.week_goal_panel);
		weekGoalTextView = (TextView)view.findViewById(R.id.week_goal_text);
		LinearLayout weekGoalAchievedContainer = (LinearLayout)view.findViewById(
				R.id.week_goal_achieved_container);
		// Exactly seven views, one per slot of ReadWeekGoalJob.achieved; updateWeekGoalView
		// indexes both arrays together, so the two lengths must stay equal.
		weekGoalProgressViews = new ZGTDiameterGoalProgressView[7];
		for (int i = 0; i < 7; i++) {
			ZGTDiameterGoalProgressView goalProgressView =
					new ZGTDiameterGoalProgressView(context);
			weekGoalProgressViews[i] = goalProgressView;
			weekGoalAchievedContainer.addView(goalProgressView);
		}
		currDateView = (TextView)view.findViewById(R.id.current_date);
		currentDate = new LocalDate();

		TextView actionPointsHeader = view.findViewById(R.id.action_points_header);
		actionPointsHeader.setText(I18n.t(context,
				"project_zgtdiameter_action_points"));

		TextView weekGoalHeader = view.findViewById(R.id.week_goal_header);
		weekGoalHeader.setText(I18n.t(context,
				"project_zgtdiameter_your_weekly_goal"));

		// Moves the shown date to the new today and redraws it.
		addOnDateChangedListener(newDate -> setCurrentDate(newDate,
				newDate));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Stored for ReadWeekGoalListener, whose error adapter receives it; onResume runs after
		// this in the lifecycle, so it is set before the first job is posted.
		activity = (MainActivity)getActivity();
	}

	@Override
	public void onResume() {
		super.onResume();

		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		LocalDate today = new LocalDate();
		// Moves the shown date to today, which may have changed while paused.
		setCurrentDate(today, today);

		// Only events for the "r2d2samples" source are delivered; onDatabaseEventUi narrows them
		// further by table.
		dbListener = this::onDatabaseEvent;
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);
		fitbitListener = state -> updateNotifications();
		FitbitState.getInstance().addOnStateChangeListener(fitbitListener);

		notifReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateNotifications();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		intentFilter.addAction("nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				notifReceiver, intentFilter);

		TaskScheduler taskScheduler = AppComponents.get(TaskScheduler.class);
		// A fresh id on every resume, kept so that onPause can cancel exactly this task.
		refreshTaskId = taskScheduler.generateTaskId();
		taskScheduler.scheduleTask(context, new RefreshTask(), refreshTaskId);

		// Fills the screen at once instead of waiting for the first listener event or scheduled
		// run.
		updateNotifications();
	}

	@Override
	public void onPause() {
		// Undoes each registration made in onResume, before the base class pauses.
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener(
					"r2d2samples", dbListener);
			dbListener = null;
		}
		if (fitbitListener != null) {
			FitbitState.getInstance().removeOnStateChangeListener(fitbitListener);
			fitbitListener = null;
		}

		Context context = getContext();
		if (notifReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(
					notifReceiver);
			notifReceiver = null;
		}
		if (refreshTaskId != null) {
			AppComponents.get(TaskScheduler.class).cancelTask(context, refreshTaskId);
			refreshTaskId = null;
		}

		super.onPause();
	}

	private void setCurrentDate(LocalDate date, LocalDate today) {
		currentDate = date;
		// Both the shown date and today are passed on, so the label can be rendered relative to
		// today.
		ZGTDiameterViewUtils.showCurrentDate(getContext(), date, today, currDateView);
	}

	private void onDatabaseEvent(DatabaseEvent event) {
		// Events may arrive when the fragment is detached; with no activity there is no UI thread
		// to post to, so the event is dropped.
		Activity activity = getActivity();
		if (activity == null) return;

		activity.runOnUiThread(() -> {
			// Re-checked on the UI thread because the fragment may have paused between posting and
			// running.
			if (!isResumed()) return;
			onDatabaseEventUi(event);
		});
	}

	private void onDatabaseEventUi(DatabaseEvent event) {
		// Only changes to these two tables trigger a refresh; other events on the listened source
		// are ignored.
		if (event.getTable().equals("yarrdn_user_models") ||
				event.getTable().equals("zgtdiameter_settings")) {
			updateNotifications();
		}
	}

	//region=================== NOTIFICATIONS ===========================================

	private void updateNotifications() {
		// Covers calls from the scheduled task or listeners that fire after onPause. Today is
		// captured here, so the whole job works from one date.
		if (!isResumed()) return;
		LocalDate today = new LocalDate();
		ReadWeekGoalJob job = new ReadWeekGoalJob(today);
		postDatabaseJob(job, new ReadWeekGoalListener());
	}

	private void readWeekGoal(ReadWeekGoalJob job, DatabaseConnection conn)
			throws DatabaseException {
		// Runs inside the database job, off the UI thread; it fills the job's fields and returns
		// nothing.
		Database db = DatabaseLoader.initSampleDatabase(conn, project);

		DatabaseCriteria goalTypeCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria[] {
						new DatabaseCriteria.Equal("user", user),
						new DatabaseCriteria.Equal("variable", "doeltype")
				}
		);
		// Sorting by utcTime descending makes selectOne return the most recent "doeltype" record.
		// If there is none, the method returns early, achieved stays all null and the panel is
		// later hidden.
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", false)
		};
		job.goalTypeSample = db.selectOne(new VariableHistoryTable(),
				goalTypeCriteria, sort);
		if (job.goalTypeSample == null) return;

		// Lowest date after which doelbehaald is valid
		LocalDate lowestValidDate = job.goalTypeSample.toLocalDateTime().
				toLocalDate();

		// First day of the week (Monday)
		LocalDate firstDayOfWeek = job.today.minusDays(
				job.today.getDayOfWeek() - 1);
		// Monday of previous week when run on Monday
		if (job.today.getDayOfWeek() == DateTimeConstants.MONDAY)
			firstDayOfWeek = firstDayOfWeek.minusDays(7);
		// Example: today is a Wednesday, so firstDayOfWeek is the Monday two days back and
		// lastDayOfWeek is the next Monday. Run on a Monday, both shift one week back. With
		// minDate on that first Monday, minTime is Tuesday 00:00 and maxTime is the Tuesday after
		// lastDayOfWeek at 00:00. The query window therefore spans Tuesday through Monday.
		LocalDate lastDayOfWeek = firstDayOfWeek.plusDays(7);
		// If the goal type was set later in the week, minDate is that day, and minTime one day
		// after it. A sample dated on the day the goal was set therefore falls outside the window.
		LocalDate minDate = lowestValidDate.isAfter(firstDayOfWeek) ?
				lowestValidDate : firstDayOfWeek;

		LocalDateTime minTime = minDate.plusDays(1).toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime maxTime = lastDayOfWeek.plusDays(1).
				toLocalDateTime(new LocalTime(0, 0, 0));

		// The bounds are compared as text. The fixed-width year-to-millisecond pattern sorts in
		// the same order as the times it encodes, as long as the stored localTime uses the same
		// layout.
		DatabaseCriteria doelbehaaldCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria[] {
						new DatabaseCriteria.Equal("user", user),
						new DatabaseCriteria.Equal("variable", "doelbehaald"),
						new DatabaseCriteria.GreaterEqual("localTime", minTime.toString(
								"yyyy-MM-dd'T'HH:mm:ss.SSS")),
						new DatabaseCriteria.LessThan("localTime", maxTime.toString(
								"yyyy-MM-dd'T'HH:mm:ss.SSS"))
				}
		);
		DatabaseSort[] doelbehaaldSort = new DatabaseSort[] {
				new DatabaseSort("localTime", true)
		};

		Iterator doelbehaaldIt = db.select(
				new VariableHistoryTable(), doelbehaaldCriteria, 0,
				doelbehaaldSort).iterator();
		CurrentIterator<VariableHistorySample> currentDoelbehaaldIt =
				new CurrentIterator<>(doelbehaaldIt);
		// Positions the iterator on the first sample, so getSampleForDate can read getCurrent
		// straight away.
		currentDoelbehaaldIt.moveNext();

		// Starts one day after firstDayOfWeek, matching minTime. achieved[0] is the Tuesday in the
		// example above and achieved[6] the following Monday.
		LocalDate currDate = firstDayOfWeek.plusDays(1);
		for (int i = 0; i < job.achieved.length; i++) {
			VariableHistorySample sample = getSampleForDate(currDate,
					currentDoelbehaaldIt);
			Boolean achieved = null;
			// A day with no sample stays null, which the progress view receives unchanged; the
			// stored value object is cast to Boolean.
			if (sample != null) achieved = (Boolean)sample.getValueObject();
			job.achieved[i] = achieved;
			currDate = currDate.plusDays(1);
		}
	}

	/**
	 * Walks a shared iterator sorted by ascending time, so repeated calls with increasing dates
	 * read each sample once. Samples before the date are skipped. The first one on the date is
	 * returned, with the iterator moved past it. A sample after the date stops the walk with null
	 * and is left in place for the next day. With several samples on one day, only the earliest is
	 * returned; the rest are skipped by the next call.
	 */
	private <T extends Sample> T getSampleForDate(LocalDate date,
			CurrentIterator<T> it) {
		while (it.getCurrent() != null) {
			T sample = it.getCurrent();
			LocalDate sampleDate = sample.toLocalDateTime().toLocalDate();
			if (sampleDate.isAfter(date)) return null;
			it.moveNext();
			if (sampleDate.isEqual(date)) {
				return sample;
			}
		}
		return null;
	}

	private void onReadWeekGoal(ReadWeekGoalJob job) {
		// The callback can arrive after the screen changed; the view fields are only set when this
		// check holds.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		// Entries are built from in-memory state at this moment, not from the job's data.
		List<NotificationSpec> newNotifications = createNotifications(new DateTime());
		if (!isEqualNotifications(notifications, newNotifications)) {
			notifications = newNotifications;
			notificationContainer.removeAllViews();
			for (int i = 0; i < newNotifications.size(); i++) {
				// Separators go between entries only, so n entries get n - 1 separators.
				if (i > 0) addNotificationSeparator();
				NotificationSpec notification = newNotifications.get(i);
				boolean isLast = (i == (newNotifications.size() - 1));
				addNotification(notification, isLast);
			}
		}

		// Runs even when the entries did not change, because the goal and daily results can differ
		// on their own.
		updateWeekGoalView(job);
	}

	private void updateWeekGoalView(ReadWeekGoalJob job) {
		Context context = getContext();

		if (job.goalTypeSample == null) {
			weekGoalPanel.setVisibility(View.GONE);
			return;
		}

		String goalType = (String)job.goalTypeSample.getValueObject();
		// The "stappen" goal type has no panel here, so it is hidden the same way as when no goal
		// exists.
		if (goalType.equals("stappen")) {
			weekGoalPanel.setVisibility(View.GONE);
			return;
		}

		String goalText;
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		WoolVariableStore varStore = ACWoolState.getUserService().getVariableStore();
		if (goalType.equals("fietsen")) {
			String days = (String)varStore.getValue("fietsdagen");
			Value minutesVar = new Value(varStore.getValue("fietsminuten"));
			int minutes;
			// A "fietsminuten" value that cannot be read as a number hides the panel instead of
			// showing a broken text.
			try {
				minutes = minutesVar.asNumber().intValue();
			} catch (EvaluationException e) {
				logger.error("Evaluation error: " + e.getMessage(), e);
				weekGoalPanel.setVisibility(View.GONE);
				return;
			}
			goalText = I18n.ts(context, "project_zgtdiameter_cycling_goal");
			// The braces are escaped because replaceAll takes a regular expression; "{minutes}"
			// and "{days}" are replaced as literal placeholders.
			goalText = goalText.replaceAll("\\{minutes\\}", Integer.toString(minutes));
			goalText = goalText.replaceAll("\\{days\\}", days);
		} else {
			String days = (String)varStore.getValue("voeddagen");
			String target = (String)varStore.getValue("voedingsdoel");
			goalText = I18n.ts(context, "project_zgtdiameter_nutrition_goal");
			goalText = goalText.replaceAll("\\{food\\}", target);
			goalText = goalText.replaceAll("\\{days\\}", days);
			// Upper-cases only the first character of the finished text, for example turning
			// "fruit ..." into "Fruit ...".
			goalText = goalText.substring(0, 1).toUpperCase() + goalText.substring(1);
		}

		weekGoalPanel.setVisibility(View.VISIBLE);
		weekGoalTextView.setText(goalText);
		weekGoalTextView.invalidate();
		LocalDate currDate = job.today;
		for (int i = 0; i < weekGoalProgressViews.length; i++) {
			ZGTDiameterGoalProgressView progressView = weekGoalProgressViews[i];
			// The second argument is the 1-based slot number, 1 to 7, paired with that slot's
			// result, or null when no sample was found.
			progressView.setState(goalType, i + 1, job.achieved[i]);
			currDate = currDate.plusDays(1);
		}
	}

	private List<NotificationSpec> createNotifications(DateTime now) {
		List<NotificationSpec> notifications = new ArrayList<>();
		// Entries are added as goal, Fitbit, then dialogue. Collections.sort is stable, so entries
		// with equal priority keep this order.
		notifications.addAll(getInterventionGoalNotification());
		notifications.addAll(getFitbitNotifications(now));
		notifications.addAll(getInterventionDialogueNotification(now));

		Collections.sort(notifications, new NotificationPriorityComparator());
		// The placeholder has no icon, priority 0 and no click listener, so the list is never
		// empty.
		if (notifications.isEmpty()) {
			notifications.add(new NotificationSpec(null,
					I18n.ts(getContext(), "project_zgtdiameter_no_action_points"), 0));
		}
		return notifications;
	}

	private boolean isEqualNotifications(List<NotificationSpec> notifications1,
			List<NotificationSpec> notifications2) {
		// Entries are matched by text only, in order; a change only to an icon or click action
		// does not count as a difference.
		if (notifications1.size() != notifications2.size()) return false;
		for (int i = 0; i < notifications1.size(); i++) {
			NotificationSpec n1 = notifications1.get(i);
			NotificationSpec n2 = notifications2.get(i);
			if (!n1.text.equals(n2.text)) return false;
		}
		return true;
	}

	private List<NotificationSpec> getInterventionGoalNotification() {
		List<NotificationSpec> notifications = new ArrayList<>();
		// Nothing is shown when WOOL setup failed, no project state exists or coaching is switched
		// off. Past those checks, a non-null "doeltype" means a goal is already set, so the prompt
		// to set one is only shown while it is null.
		if (ACWoolState.isInitFailed()) return notifications;

		ZGTDiameterState state = ZGTDiameterState.getInstance();
		if (state == null) return notifications;
		if (!state.getSettings().getSettingsObj().isCoachingInterventionsEnabled()) {
			return notifications;
		}

		String doeltype = (String)ACWoolState.getUserService().getVariableStore().getValue(
				"doeltype");
		if (doeltype != null) return notifications;

		Context context = getContext();
		Resources resources = getResources();
		notifications.add(new NotificationSpec(
				ResourcesCompat.getDrawable(resources, R.drawable.
						icon_action_point_high, null),
				I18n.ts(context, "project_zgtdiameter_action_set_intervention_goal"), 300,
				v -> onSetGoalClick()));
		return notifications;
	}

	private void onSetGoalClick() {
		MainActivity activity = (MainActivity)getActivity();
		// Opens the SetGoal node through the ZGTDiameterFragment found in the main fragment; it
		// relies on getActivity being a MainActivity at click time.
		ZGTDiameterFragment diameterFragment = activity.getMainFragment().
				findFragmentForClass(ZGTDiameterFragment.class);
		diameterFragment.openDialogueFragment(ZGTDiameterDialogueFragment.
				forDialogueNode("SetGoal", null));
	}

	private List<NotificationSpec> getFitbitNotifications(DateTime now) {
		List<NotificationSpec> notifications = new ArrayList<>();

		Context context = getContext();
		Resources resources = getResources();

		// Without a linked Fitbit, the link prompt is the only Fitbit entry; its click opens
		// settings through onLinkFitbitClick.
		if (AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT) == null) {
			notifications.add(new NotificationSpec(
					ResourcesCompat.getDrawable(resources, R.drawable.
							icon_action_point_high, null),
					I18n.ts(context, "project_zgtdiameter_action_fitbit_link"), 300,
					v -> onLinkFitbitClick()));
			return notifications;
		}

		FitbitState state = FitbitState.getInstance();
		// Before any Fitbit update has been received, no Fitbit entry is shown at all.
		if (state.getLastUpdate() == null) {
			return notifications;
		}

		FitbitUpdateSample updateSample = state.getLastUpdate();
		// An update without a tracker sync time produces only the "sync first" entry.
		if (updateSample == null || updateSample.getLastTrackerSyncTime() == null) {
			notifications.add(new NotificationSpec(
					ResourcesCompat.getDrawable(resources, R.drawable.
							icon_action_point_high, null),
					I18n.ts(context, "project_zgtdiameter_action_fitbit_sync_first"), 300));
			return notifications;
		}

		boolean lowOrEmptyBattery = false;
		FitbitDevice device = updateSample.getDeviceObject();
		if (device != null && device.getBattery() != null) {
			String battery = device.getBattery().toLowerCase();
			// Compared in lower case, so "Low" or "EMPTY" also count. The battery entry can appear
			// together with a sync-age entry.
			lowOrEmptyBattery = battery.equals("low") || battery.equals("empty");
		}
		if (lowOrEmptyBattery) {
			notifications.add(new NotificationSpec(
					ResourcesCompat.getDrawable(resources, R.drawable.
							icon_action_point_high, null),
					I18n.ts(context, "project_zgtdiameter_action_fitbit_battery"), 300));
		}

		DateTime lastSync = updateSample.getLastTrackerSyncTime();
		// A sync less than 24 * 60 minutes ago adds no sync-age entry.
		if (now.isBefore(lastSync.plusMinutes(24 * 60))) return notifications;

		int hours = Hours.hoursBetween(lastSync, now).getHours();
		// Example: a sync 30 hours ago gives hours 30 and days 1, so the singular days text is
		// chosen. A sync 3 days ago formats the plural text with 3. The hours texts are only used
		// when Joda counts zero whole days.
		int days = Days.daysBetween(lastSync, now).getDays();
		if (days == 0) {
			String text;
			if (hours == 1) {
				text = I18n.ts(context, "project_zgtdiameter_action_fitbit_sync_hours__sg");
			} else {
				text = String.format(I18n.ts(context,
						"project_zgtdiameter_action_fitbit_sync_hours__pl"), hours);
			}
			notifications.add(new NotificationSpec(
					ResourcesCompat.getDrawable(resources, R.drawable.
							icon_action_point_medium, null),
					text, 200));
		} else {
			String text;
			if (days == 1) {
				text = I18n.ts(context, "project_zgtdiameter_action_fitbit_sync_days__sg");
			} else {
				text = String.format(I18n.ts(context,
						"project_zgtdiameter_action_fitbit_sync_days__pl"), days);
			}
			notifications.add(new NotificationSpec(
					ResourcesCompat.getDrawable(resources, R.drawable.
							icon_action_point_medium, null),
					text, 200));
		}
		return notifications;
	}

	private List<NotificationSpec> getInterventionDialogueNotification(
			DateTime now) {
		List<NotificationSpec> result = new ArrayList<>();
		ProjectNotificationManager manager =
				AppComponents.get(ProjectNotificationManager.class);
		DialogueNotificationClass notifClass = new DialogueNotificationClass();
		// One entry is shown if any notification with the dialogue class id is active at the given
		// time, however many there are.
		if (manager.findActiveNotificationsWithClassId(
				notifClass.getNotificationClassId(), now).isEmpty()) {
			return result;
		}

		Context context = getContext();
		Resources resources = getResources();
		result.add(new NotificationSpec(
				ResourcesCompat.getDrawable(resources, R.drawable.
						icon_action_point_medium, null),
				I18n.ts(context, "project_zgtdiameter_dialogue_notification"), 200,
				v -> onDialogueNotificationClick()));
		return result;
	}

	private void onDialogueNotificationClick() {
		MainActivity activity = (MainActivity)getActivity();
		ZGTDiameterFragment diameterFragment = activity.getMainFragment().
				findFragmentForClass(ZGTDiameterFragment.class);
		diameterFragment.openDialogueFragment(ZGTDiameterDialogueFragment.
				forNotification());
	}

	private void addNotification(NotificationSpec spec, boolean last) {
		ZGTDiameterNotificationView notification =
				new ZGTDiameterNotificationView(getContext());
		notification.setIcon(spec.icon);
		notification.setText(spec.text);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		Resources resources = getResources();
		// Only clickable entries get a ripple background and a click handler. The last entry gets
		// the scaled raw drawable, the others the white ripple drawable.
		if (spec.onClickListener != null) {
			Drawable background;
			if (last) {
				background = scaleUtils.getScaledDrawable(R.raw.
						bg_diameter_action_bottom_ripple);
			} else {
				background = ResourcesCompat.getDrawable(resources,
						R.drawable.white_rect_ripple, null);
			}
			notification.setBackground(background);
			notification.setOnClickListener(view -> onNotificationClick(view,
					spec.onClickListener));
		}
		// Non-clickable entries have their background cleared, so they show no press feedback.
		if (spec.onClickListener == null) {
			notification.setBackground(null);
		}
		notificationContainer.addView(notification, layoutParams);
	}

	private void addNotificationSeparator() {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflated against the container so its layout parameters apply, but added by hand because
		// attachToRoot is false.
		View separator = inflater.inflate(R.layout.
				view_zgtdiameter_notification_separator, notificationContainer, false);
		notificationContainer.addView(separator);
	}

	private void onNotificationClick(View view, View.OnClickListener listener) {
		// The click is handed to postClickHandler of the base fragment rather than running the
		// entry's listener directly.
		postClickHandler(() -> doNotificationClick(view, listener));
	}

	private void doNotificationClick(View view, View.OnClickListener listener) {
		listener.onClick(view);
	}

	private void onLinkFitbitClick() {
		openMenu();
	}

	private void openMenu() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getScreenManager().openSettings();
	}

	//endregion
	//region=================== INNER CLASSES ===========================================

	private static class NotificationPriorityComparator
			implements Comparator<NotificationSpec> {
		@Override
		public int compare(NotificationSpec s1, NotificationSpec s2) {
			// Sorts higher priority first: 300 against 200 gives -100, so the 300 entry comes
			// before the 200 entry.
			return s2.priority - s1.priority;
		}
	}

	private static class NotificationSpec {
		public Drawable icon;
		public String text;
		public int priority;
		public View.OnClickListener onClickListener;

		public NotificationSpec(Drawable icon, String text, int priority) {
			this(icon, text, priority, null);
		}

		public NotificationSpec(Drawable icon, String text, int priority,
								View.OnClickListener onClickListener) {
			this.icon = icon;
			this.text = text;
			this.priority = priority;
			this.onClickListener = onClickListener;
		}
	}

	private class ReadWeekGoalJob extends DatabaseJob<Object> {
		private LocalDate today;
		private VariableHistorySample goalTypeSample;
		/**
		 * One slot per day in the week window: true or false from the stored sample, or null when
		 * that day has no sample.
		 */
		private Boolean[] achieved = new Boolean[7];

		public ReadWeekGoalJob(LocalDate today) {
			// Uses the outer fragment's project and user as they are when the job is created, so
			// both must be set first, as onResume does.
			super(project, user);
			this.today = today;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			readWeekGoal(this, conn);
			return null;
		}
	}

	private class ReadWeekGoalListener extends DatabaseJobErrorAdapter<Object> {
		public ReadWeekGoalListener() {
			super(activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The job passed back is the ReadWeekGoalJob posted in updateNotifications, which
			// carries all the results; the returned object is always null.
			onReadWeekGoal((ReadWeekGoalJob)job);
		}
	}

	private class RefreshTask extends AbstractScheduledTask {
		public RefreshTask() {
			// Repeats with a fixed delay of 60 * 1000 between runs until onPause cancels it with
			// the stored task id.
			setSchedule(new TaskSchedule.FixedDelay(60 * 1000));
		}

		@Override
		public String getName() {
			return "ZGTDiameterOverviewFragment." + getClass().getSimpleName();
		}

		@Override
		public void run(Object context, String taskId,
				DateTime scheduledTime, ScheduleParams scheduleParams)
				throws TaskException {
			// Only triggers a refresh; updateNotifications itself ignores runs that happen while
			// the fragment is not resumed.
			updateNotifications();
		}
	}

	//endregion
}
