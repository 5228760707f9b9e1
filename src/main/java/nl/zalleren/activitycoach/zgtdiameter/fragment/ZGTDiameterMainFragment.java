/*
 * Runs the ZGT Diameter main screen, which has a content container switched by the menu taps, a
 * dialog frame for entering a day curve or an activity, and a second frame for motivational
 * messages. The visibility of both frames and of the add menu is saved in the instance state and
 * reapplied when the view is recreated. On resume, a local broadcast receiver and a listener on
 * the samples database call updateMotivationalMessage. That method picks the first active
 * motivational notification and posts a LoadMessageJob, which finds the matching message row and
 * stamps its opened time; onLoadMessage then swaps in a new message fragment. Adding an activity
 * starts a database load and a posted click handler at the same time, and the logbook editor opens
 * only after both have finished.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.logbook.LogbookEditFragment;
import nl.zalleren.activitycoach.androidlib.fragment.logbook.LogbookFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.log.UserInteractionLogger;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.view.logbook.LogbookView;
import nl.zalleren.activitycoach.zgtdiameter.MotivationalMessageNotificationClass;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.view.FloatingActionMenu;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessage;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

/**
 * The main fragment for the ZGT Diameter project.
 */
public class ZGTDiameterMainFragment extends ActivityCoachFragment {
	/**
	 * Each key is the class's string form plus a distinct suffix, so the three values cannot
	 * collide in the shared bundle; onSaveInstanceState writes them and onCreateView reads them
	 * back.
	 */
	private static final String STATE_KEY_DIALOG_FRAME_VISIBLE = ZGTDiameterMainFragment.class + "_dialogFrameVisible";
	private static final String STATE_KEY_MESSAGE_DIALOG_FRAME_VISIBLE = ZGTDiameterMainFragment.class +
			"_messageDialogFrameVisible";
	private static final String STATE_KEY_ADD_MENU_VISIBLE = ZGTDiameterMainFragment.class + "_addMenuVisible";

	/**
	 * Project code and user id are copied from AppState in onViewStateRestoredPostInit; both jobs
	 * pass them to DatabaseJob and filter their queries by user, so neither job should be created
	 * before that method has run.
	 */
	private String project;
	private String user;
	private View dialogFrame;
	private View messageDialogFrame;
	private FloatingActionMenu addMenu;
	/**
	 * The dialog-closed receiver lives from onViewStateRestoredPostInit to onDestroy. The
	 * notifications receiver and dbListener live from onResumePostInit to onPause, and each field
	 * is nulled when unregistered so that it is never unregistered twice.
	 */
	private BroadcastReceiver onDialogClosedReceiver = null;
	private BroadcastReceiver onNotificationsUpdatedReceiver = null;
	private DatabaseListener dbListener = null;
	/**
	 * The pending activity-log load, kept so cancelClickJobs can cancel it; the listener clears it
	 * on every outcome.
	 */
	private LoadActivityLogJob loadActivityLogJob = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_zgtdiameter_main, container, false);

		// Apply visibility state of dialog frame before view state restore is called
		dialogFrame = view.findViewById(R.id.zgtdiameter_dialog);
		messageDialogFrame = view.findViewById(R.id.zgtdiameter_message_dialog);
		// When a key is absent, the frame keeps the visibility given in the layout.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_DIALOG_FRAME_VISIBLE)) {
			boolean show = savedInstanceState.getBoolean(STATE_KEY_DIALOG_FRAME_VISIBLE);
			dialogFrame.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_MESSAGE_DIALOG_FRAME_VISIBLE)) {
			boolean show = savedInstanceState.getBoolean(STATE_KEY_MESSAGE_DIALOG_FRAME_VISIBLE);
			messageDialogFrame.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		Context context = getContext();
		Resources resources = getResources();
		// Each add-menu item only calls a handler here; the handlers defer the real work through
		// postClickHandler.
		addMenu = view.findViewById(R.id.add_menu);
		addMenu.addMenuItem(I18n.t(context, "project_zgtdiameter_enter_day_curve"),
				ResourcesCompat.getDrawable(resources, R.drawable.icon_add_glucose_manual, null),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onEnterDayCurveClick();
					}
				});
		addMenu.addMenuItem(I18n.t(context, "project_zgtdiameter_add_activity"),
				ResourcesCompat.getDrawable(resources, R.drawable.icon_add_activity, null),
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onAddActivityClick();
					}
				});

		// This runs after the items are added, so a restored GONE state hides the fully built
		// menu.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_KEY_ADD_MENU_VISIBLE)) {
			boolean show = savedInstanceState.getBoolean(STATE_KEY_ADD_MENU_VISIBLE);
			addMenu.setVisibility(show ? View.VISIBLE : View.GONE);
		}

		return view;
	}

	@Override
	public void onViewStateRestoredPostInit(Bundle savedInstanceState) {
		super.onViewStateRestoredPostInit(savedInstanceState);
		// When the project main fragment is not visible, the method returns before project and
		// user are set and before the receiver is registered, so onDestroy then finds nothing to
		// unregister.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		// Handle broadcast receivers
		onDialogClosedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onDialogClosed();
			}
		};
		IntentFilter dialogClosedIntentFilter = new IntentFilter();
		// Closing either the logbook editor or the manual glucose input sends one of these
		// actions, and both hide dialogFrame through onDialogClosed.
		dialogClosedIntentFilter.addAction(LogbookFragment.ACTION_EDIT_CLOSED);
		dialogClosedIntentFilter.addAction(ManualGlucoseInputFragment.ACTION_DIALOG_CLOSED);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
		manager.registerReceiver(onDialogClosedReceiver, dialogClosedIntentFilter);

		// If first opening the fragment, show the overview fragment
		if (savedInstanceState == null) {
			showFragment(new ZGTDiameterOverviewFragment());
		}
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();

		// Show motivational message if necessary
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getContext());
		onNotificationsUpdatedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateMotivationalMessage();
			}
		};
		// The action string must exactly match the one broadcast when notifications change, or the
		// message view is never refreshed.
		IntentFilter intentFilter = new IntentFilter("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED");
		manager.registerReceiver(onNotificationsUpdatedReceiver, intentFilter);

		// Receive notifications when samples are changed (e.g. when a message is
		// read, it will be reloaded in the motivational message view)
		dbListener = this::onDatabaseEvent;
		// The listener is added on each resume and removed in onPause, so repeated resume and
		// pause cycles never leave two listeners registered.
		DatabaseListenerRepository.getInstance().addDatabaseListener("r2d2samples", dbListener);

		// Broadcasts and database events that arrive while paused are missed, so the message state
		// is checked once directly on every resume.
		updateMotivationalMessage();
	}

	@Override
	public void onPause() {
		// Both null checks turn onPause into a no-op for anything that was never registered.
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener("r2d2samples",
					dbListener);
			dbListener = null;
		}
		if (onNotificationsUpdatedReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onNotificationsUpdatedReceiver);
			onNotificationsUpdatedReceiver = null;
		}
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Remember visibility state of dialog frame
		outState.putBoolean(STATE_KEY_DIALOG_FRAME_VISIBLE, (dialogFrame.getVisibility() == View.VISIBLE));
		outState.putBoolean(STATE_KEY_MESSAGE_DIALOG_FRAME_VISIBLE,
				(messageDialogFrame.getVisibility() == View.VISIBLE));
		outState.putBoolean(STATE_KEY_ADD_MENU_VISIBLE, (addMenu.getVisibility() == View.VISIBLE));
	}

	/**
	 * Cancels both the posted click handler and any running activity-log load, so a quick second
	 * tap replaces the first one instead of opening two dialogs.
	 */
	private void cancelClickJobs() {
		cancelClickHandler();
		if (loadActivityLogJob != null) {
			cancelDatabaseJob(loadActivityLogJob);
			loadActivityLogJob = null;
		}
	}

	/**
	 * Drops the reference only; the job itself has already ended.
	 */
	private void onLoadActivityLogJobComplete() {
		loadActivityLogJob = null;
	}

	/**
	 * Handles clicks on the activity button in the menu.
	 */
	public void onMenuActivityClick() {
		AppComponents.get(UserInteractionLogger.class).logButtonClick(getClass(), "tab_activity");
		// In case add menu was opened, close it immediately
		addMenu.setVisibility(View.GONE);
		cancelClickJobs();
		showFragment(new ZGTDiameterActivityFragment());
	}

	/**
	 * Handles clicks on the glucose button in the menu.
	 */
	public void onMenuGlucoseClick() {
		AppComponents.get(UserInteractionLogger.class).logButtonClick(getClass(), "tab_glucose");
		// In case add menu was opened, close it immediately
		addMenu.setVisibility(View.GONE);
		cancelClickJobs();
		showFragment(new GlucoseFragment());
	}

	/**
	 * Handles clicks on the food button in the menu.
	 */
	public void onMenuFoodClick() {
		// In case add menu was opened, close it immediately
		addMenu.setVisibility(View.GONE);
		AppComponents.get(UserInteractionLogger.class).logButtonClick(getClass(), "tab_food");
		cancelClickJobs();
		showFragment(new ZGTDiameterFoodDiaryFragment());
	}

	/**
	 * Clears every child of the main fragment that the filter accepts, then adds the new content
	 * to the main container. The filter rejects ZGTDiameterFragment instances and this fragment,
	 * so the host and this screen survive each tab switch.
	 */
	public void showFragment(Fragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		removeChildFragments(mainFragment, true, (f) -> {
			// Don't remove the ZGTDiameterFragment itself and make
			// sure this instance also won't be removed
			return !f.getClass().equals(ZGTDiameterFragment.class) && f != ZGTDiameterMainFragment.this;
		});
		FragmentTransaction transaction = mainFragment.getChildFragmentManager().beginTransaction();
		transaction.add(R.id.zgtdiameter_main_fragment_container, fragment);
		transaction.commit();
	}

	/**
	 * Handles clicks on the enter day curve item in the add menu.
	 */
	public void onEnterDayCurveClick() {
		cancelClickJobs();
		postClickHandler(this::performEnterDayCurveClick);
	}

	/**
	 * The frame is shown before the fragment is added, and the back-stack entry lets Back pop the
	 * input. The frame is hidden again when ManualGlucoseInputFragment broadcasts
	 * ACTION_DIALOG_CLOSED.
	 */
	private void performEnterDayCurveClick() {
		addMenu.closeMenuImmediate();
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		dialogFrame.setVisibility(View.VISIBLE);
		FragmentTransaction transaction = mainFragment.getChildFragmentManager().beginTransaction();
		transaction.add(R.id.zgtdiameter_dialog_fragment_container, new ManualGlucoseInputFragment(), null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Handles clicks on the add activity item in the add menu.
	 */
	public void onAddActivityClick() {
		cancelClickJobs();

		// Now is captured once, so the day that is queried and the time used for the block search
		// come from the same instant, even when the tap happens just before midnight.
		LoadActivityLogJob job = new LoadActivityLogJob(new DateTime());
		loadActivityLogJob = job;
		postDatabaseJob(job, new LoadActivityLogListener());

		// The handler and the load listener both call performAddActivityClick. Whichever of them
		// finishes second gets past its guard, so the editor opens exactly once.
		postClickHandler(() -> {
			job.animComplete = true;
			performAddActivityClick(job);
		});
	}

	/**
	 * Loads the user's activity log for the given day.
	 *
	 * @param database the database
	 * @param day the day
	 * @return the user's activity log
	 * @throws DatabaseException if a database error occurs
	 */
	private List<ActivityLog> loadActivityLog(DatabaseConnection database, LocalDate day)
			throws DatabaseException {
		// Query the data
		Database samplesDb = DatabaseLoader.initSampleDatabase(database, project);
		// The window runs from midnight inclusive to the next midnight exclusive, so a log that
		// starts exactly at the next midnight belongs to the next day. Both bounds use the same
		// fixed-width, zero-padded pattern, so they compare as strings in time order.
		LocalDateTime from = day.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime to = from.plusDays(1);
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime", from.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", to.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))
		);
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("localTime", true) };
		return samplesDb.select(new ActivityLogTable(), criteria, 0, sort);
	}

	/**
	 * Pops up an alert indicating an unexpected error has occurred.
	 */
	private void showUnexpectedError() {
		MainActivity activity = (MainActivity)getActivity();
		ToastManager.showToast(activity, I18n.t(activity, "unexpected_error"),
				ToastManager.LENGTH_SHORT);
	}

	private void performAddActivityClick(LoadActivityLogJob job) {
		// Both asynchronous tasks need to be completed to perform this method
		if (!job.animComplete || job.activityLogs == null) return;

		addMenu.closeMenuImmediate();

		// Find the first free time block
		LocalTime time = LogbookView.findEmptyTimeBlock(job.now.toLocalTime(),
				ZGTDiameterLogbookParams.START_TIME, ZGTDiameterLogbookParams.END_TIME,
				ZGTDiameterLogbookParams.INTERVAL, job.activityLogs);
		if (time == null) {
			// Apparently, all time blocks of today are filled
			showAlert(R.string.logbook_completed_today);
			return;
		}

		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		// The frame becomes visible before the editor is added, and
		// LogbookFragment.ACTION_EDIT_CLOSED hides it again through onDialogClosed.
		dialogFrame.setVisibility(View.VISIBLE);

		FragmentTransaction transaction = mainFragment.getChildFragmentManager().beginTransaction();
		LogbookEditFragment logbookEditFragment = new LogbookEditFragment();
		// The editor gets the same start, end and interval that the block search used, so the
		// chosen block lines up with its grid. The block is then placed on today's date, with now
		// as the current time.
		logbookEditFragment.initFragment(ZGTDiameterLogbookParams.START_TIME, ZGTDiameterLogbookParams.END_TIME,
				ZGTDiameterLogbookParams.INTERVAL, "tree_selection_activities.xml",
				"activity_tree_selection", ZGTDiameterLogbookParams.getRatingColumns());
		logbookEditFragment.initTimeBlockClick(job.now.toLocalDate().toLocalDateTime(time),
				job.now.toLocalDateTime());
		transaction.add(R.id.zgtdiameter_dialog_fragment_container, logbookEditFragment, null);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Pops up an alert dialog with the given message.
	 *
	 * @param messageResource the message string resource
	 */
	private void showAlert(int messageResource) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
		alertBuilder.setMessage(messageResource);
		alertBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
			dialog.dismiss();
		});
		alertBuilder.show();
	}

	/**
	 * The database listener may call in from another thread, so the work moves to the UI thread.
	 * The null check covers a fragment that is detached, and isResumed is checked again because
	 * the fragment may pause before the posted code runs.
	 */
	private void onDatabaseEvent(DatabaseEvent event) {
		Activity activity = getActivity();
		if (activity == null) return;
		activity.runOnUiThread(() -> {
			if (!isResumed()) return;
			onDatabaseEventUi(event);
		});
	}

	/**
	 * Is called when a database event occurs (UI thread version).
	 *
	 * @param event the database event
	 */
	private void onDatabaseEventUi(DatabaseEvent event) {
		// Only changes to the message table refresh the view; events for other sample tables are
		// ignored.
		if (event.getTable().equals("zgtdiameter_messages")) {
			updateMotivationalMessage();
		}
	}

	/**
	 * Notification time is used as the message's identity here. With no active notification, the
	 * view is hidden. With no shown fragment, or a hidden frame, the message is loaded. Otherwise,
	 * if the shown fragment is for 10:00 and the notification is for 10:00, nothing changes; if
	 * the notification is for 14:00, the 10:00 message is replaced.
	 */
	private void updateMotivationalMessage() {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		DateTime now = new DateTime();
		MotivationalMessageNotificationClass mmnc = new MotivationalMessageNotificationClass();
		ProjectNotificationManager notificationManager = AppComponents.get(ProjectNotificationManager.class);
		List<AppNotification> notifs =
				notificationManager.findActiveNotificationsWithClassId(mmnc.getNotificationClassId(),
				now);
		if (notifs.isEmpty()) {
			hideMotivationalMessage();
			return;
		}

		// Only the first entry is used, so which message appears depends on the order the
		// notification manager returns.
		AppNotification notif = notifs.get(0);
		LocalDateTime notifTime = notif.toLocalDateTime();
		MainActivity activity = (MainActivity)getActivity();
		ZGTDiameterMessageFragment msgFragment =
				activity.getMainFragment().findFragmentForClass(ZGTDiameterMessageFragment.class);
		if (msgFragment == null || messageDialogFrame.getVisibility() == View.GONE) {
			tryShowMotivationalMessage(notif);
		} else {
			AppNotification shownNotif = msgFragment.getNotification();
			if (shownNotif != null && shownNotif.toLocalDateTime().isEqual(notifTime)) {
				// This motivational message is already shown
				return;
			}
			hideMotivationalMessage();
			tryShowMotivationalMessage(notif);
		}
	}

	/**
	 * Hides the motivational message dialog.
	 */
	private void hideMotivationalMessage() {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		// The log line is written only when the frame was actually visible, but the removal and
		// hiding always run, so calling this when nothing is shown is harmless.
		if (messageDialogFrame.getVisibility() == View.VISIBLE) {
			logger.info("Hide motivational message");
		}
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		ZGTDiameterMessageFragment fragment =
				mainFragment.findFragmentForClass(ZGTDiameterMessageFragment.class);
		if (fragment != null) {
			// Remove the existing fragment
			FragmentTransaction transaction = mainFragment.getChildFragmentManager().beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
		messageDialogFrame.setVisibility(View.GONE);
	}

	/**
	 * Loading is asynchronous and nothing is shown yet. If no row matches, onLoadMessage returns
	 * without showing anything.
	 */
	private void tryShowMotivationalMessage(AppNotification notif) {
		// Try to load this motivational message and show it if it exists
		DateTime now = new DateTime();
		LoadMessageJob job = new LoadMessageJob(now, notif);
		postDatabaseJob(job, new LoadMessageListener());
	}

	private void runLoadMessage(LoadMessageJob job, DatabaseConnection database)
			throws DatabaseException {
		Database samplesDb = DatabaseLoader.initSampleDatabase(database, project);
		// The scheduled time is formatted with a space and whole seconds to match the stored
		// column, unlike the 'T' patterns used for the log lines and the fragment argument.
		String scheduledStr = job.notif.toLocalDateTime().toString("yyyy-MM-dd HH:mm:ss");
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Equal("scheduledTime", scheduledStr)
		);
		ZGTDiameterMessageTable msgTable = new ZGTDiameterMessageTable();
		// Yields null when no message row matches this user and scheduled time.
		job.message = samplesDb.selectOne(msgTable, criteria, null);

		if (job.message == null) {
			return;
		}

		// If the message is not opened yet, set its opened time
		ZGTDiameterMessage.ExtraData extraData = job.message.parseExtraData();
		if (extraData == null) extraData = new ZGTDiameterMessage.ExtraData();
		if (extraData.getOpenedTime() == null) {
			extraData.setOpenedTime(job.now.toLocalDateTime());
			job.message.setExtraData(extraData);
			samplesDb.update(msgTable.getName(), job.message);
		}
	}

	/**
	 * Runs when the message job succeeds. It checks visibility again because the screen may have
	 * changed while the job ran. It also compares against the shown fragment, because two loads
	 * for the same notification can both finish and only the first may add a fragment.
	 */
	private void onLoadMessage(LoadMessageJob job) {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		if (job.message == null) {
			return;
		}

		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		LocalDateTime notifTime = job.notif.toLocalDateTime();
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		ZGTDiameterMessageFragment fragment =
				mainFragment.findFragmentForClass(ZGTDiameterMessageFragment.class);
		LocalDateTime sent = job.notif.toLocalDateTime();
		if (fragment != null && fragment.getNotification() != null && fragment.getNotification()
				.toLocalDateTime().isEqual(notifTime)) {
			logger.info("Message scheduled at {} already shown", sent.toString(
					"yyyy-MM-dd'T'HH:mm:ss"));
			return;
		}

		hideMotivationalMessage();

		logger.info("Show motivational message scheduled at {}", sent.toString(
				"yyyy-MM-dd'T'HH:mm:ss"));
		messageDialogFrame.setVisibility(View.VISIBLE);
		ZGTDiameterMessageFragment messageFragment = new ZGTDiameterMessageFragment();
		Bundle arguments = new Bundle();
		// The message fragment reads its notification time from this argument, written with the
		// 'T' pattern rather than the database's space-separated form.
		arguments.putString("notificationTime", notifTime.toString("yyyy-MM-dd'T'HH:mm:ss"));
		messageFragment.setArguments(arguments);
		FragmentTransaction transaction = mainFragment.getChildFragmentManager().beginTransaction();
		transaction.add(R.id.zgtdiameter_message_dialog_fragment_container, messageFragment);
		transaction.commit();
	}

	/**
	 * Only the frame is hidden; the dialog fragment itself is not removed here.
	 */
	private void onDialogClosed() {
		dialogFrame.setVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		// Counterpart to the registration in onViewStateRestoredPostInit; it is null if that
		// method returned early.
		if (onDialogClosedReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onDialogClosedReceiver);
			onDialogClosedReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Every outcome clears loadActivityLogJob. Success stores the logs on the job and tries to
	 * open the editor; I/O and database errors show a toast and leave activityLogs null, so the
	 * pending click handler does nothing.
	 */
	private class LoadActivityLogListener implements DatabaseJobListener<List<ActivityLog>> {
		@Override
		public void onSuccess(DatabaseJob<List<ActivityLog>> job, List<ActivityLog> result) {
			onLoadActivityLogJobComplete();
			LoadActivityLogJob loadJob = (LoadActivityLogJob)job;
			loadJob.activityLogs = result;
			performAddActivityClick(loadJob);
		}

		@Override
		public void onCancelled(DatabaseJob<List<ActivityLog>> job) {
			onLoadActivityLogJobComplete();
		}

		@Override
		public void onIOException(DatabaseJob<List<ActivityLog>> job, IOException e) {
			onLoadActivityLogJobComplete();
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<List<ActivityLog>> job, DatabaseException e) {
			onLoadActivityLogJobComplete();
			showUnexpectedError();
		}
	}

	/**
	 * Errors are handled by DatabaseJobErrorAdapter, which is built with the hosting activity;
	 * only success is handled here.
	 */
	private class LoadMessageListener extends DatabaseJobErrorAdapter<Object> {
		public LoadMessageListener() {
			super((MainActivity) ZGTDiameterMainFragment.this.getActivity());
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onLoadMessage((LoadMessageJob) job);
		}
	}

	/**
	 * Carries the two completion signals, the loaded logs and the animComplete flag, together with
	 * the instant fixed when the tap happened.
	 */
	private class LoadActivityLogJob extends DatabaseJob<List<ActivityLog>> {
		private List<ActivityLog> activityLogs = null;
		private boolean animComplete = false;
		private DateTime now;

		/**
		 * Project and user are read from the enclosing fragment when the job is created.
		 */
		public LoadActivityLogJob(DateTime now) {
			super(ZGTDiameterMainFragment.this.project, ZGTDiameterMainFragment.this.user);
			this.now = now;
		}

		@Override
		protected List<ActivityLog> runDatabaseJob(DatabaseConnection database, String project,
				String user) throws DatabaseException {
			return loadActivityLog(database, now.toLocalDate());
		}
	}

	/**
	 * The job's result is always null; the loaded message travels back in the message field, which
	 * onLoadMessage reads.
	 */
	private class LoadMessageJob extends DatabaseJob<Object> {
		private DateTime now;
		private AppNotification notif;
		private ZGTDiameterMessage message;

		public LoadMessageJob(DateTime now, AppNotification notif) {
			super(ZGTDiameterMainFragment.this.project, ZGTDiameterMainFragment.this.user);
			this.now = now;
			this.notif = notif;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection database, String project, String user)
				throws DatabaseException {
			runLoadMessage(this, database);
			return null;
		}
	}
}
