/*
 * Shows one day of activity log entries both as an editable grid of time blocks and as an
 * overview, and lets the user browse days within a window around today. Views are built in
 * onCreateView, which also picks the starting date. onActivityCreated finds the dialog frame and
 * listens for the edit card closing. onResume registers scheduled tasks, a sync broadcast and a
 * database listener, then loads the date, and onPause undoes those registrations. loadDate clamps
 * the date, updates the header and posts a read job, and only the result of the most recent job
 * (currentJob) reaches the views. The time-block and column setters affect the views only if
 * called before onCreateView.
 */
package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.DateDuration;
import eu.woolplatform.utils.schedule.DateUnit;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;
import eu.woolplatform.utils.schedule.TaskScheduler;
import eu.woolplatform.utils.schedule.TimeDuration;
import eu.woolplatform.utils.schedule.TimeUnit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.DateViewController;
import nl.zalleren.activitycoach.androidlib.model.userinput.StringResourceResolver;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.view.RRDTabBar;
import nl.zalleren.activitycoach.androidlib.view.logbook.LogbookOverview;
import nl.zalleren.activitycoach.androidlib.view.logbook.LogbookView;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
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
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows daily raster of 15 minute pieces to fill with activity rating. Fragment
 * may be extended to add more columns to rate.
 */
abstract public class LogbookFragment extends ActivityCoachFragment {
	/**
	 * The default interval in minutes (if {@link #setInterval(int)} is not
	 * called).
	 */
	public static final int DEFAULT_INTERVAL = 15;

	/** Action that is fired when the logbook is closed. */
	public static final String ACTION_LOGBOOK_CLOSED =
			String.valueOf(LogbookFragment.class) + ".LOGBOOK_CLOSED";
	/** Action that is received when the edit card is closed. */
	public static final String ACTION_EDIT_CLOSED =
			String.valueOf(LogbookFragment.class) + ".EDIT_CLOSED";
	
	/**
	 * Tab ids are used to build the tab bar, to store the selected tab in saved state and to
	 * choose which frame onTabSelected shows.
	 */
	private static final String TAB_OVERVIEW = "overview";
	private static final String TAB_EDIT = "edit";
	/**
	 * Both saved-state keys are prefixed with this class's name.
	 */
	private static final String STATE_KEY_SELECTED_TAB =
			LogbookFragment.class.getName() + "_selectedTab";
	private static final String STATE_KEY_CURRENT_DATE =
			LogbookFragment.class.getName() + "_currentDate";

	/**
	 * Default for both browse limits: with 6, the user can move from six days before today to six
	 * days after it.
	 */
	private int MAX_PREV_NEXT_DAYS = 6;
	/**
	 * dialogFrameId is looked up inside the child fragments of the main fragment by
	 * findDialogFrame, while dialogFragmentContainerId is where openEditFragment adds edit
	 * fragments.
	 */
	private int dialogFrameId;
	private int dialogFragmentContainerId;
	private int calendarContainerId;
	private String activityTreeResource;
	private String activityTreeTable;
	/**
	 * startTime, endTime and interval define the time blocks, and are passed to both views, to
	 * every edit fragment and to BlockChangedTask.
	 */
	private LocalTime startTime;
	private LocalTime endTime;
	private int interval;
	private int maxPrevDays = MAX_PREV_NEXT_DAYS;
	private int maxNextDays = MAX_PREV_NEXT_DAYS;
	private boolean showAddButton = true;
	private boolean reserveFABSpace = false;
	/**
	 * onCreateView adds these columns to both views; setRatingColumns stores the caller's list
	 * itself, so later addRatingColumn calls add to that list.
	 */
	private List<LogbookRatingColumn> ratingColumns = new ArrayList<>();
	private ImageView prevDayBtn;
	private ImageView nextDayBtn;
	private TextView dateView;
	private FloatingActionButton addButton;
	private LogbookView logbookView;
	private LogbookOverview logbookOverview;
	private View overviewFrame;
	private View editFrame;
	private RRDTabBar tabBar;
	private View dialogFrame;
	private String project;
	private String user;
	/**
	 * currentDateLoaded is false from a date change in loadDate until the matching read result
	 * arrives, and performAddClick ignores clicks while it is false.
	 */
	private LocalDate currentDate;
	private boolean currentDateLoaded = false;
	/**
	 * Set on each completed loadDate call; onDateChanged uses it to follow "today" across
	 * midnight.
	 */
	private boolean showingToday = true;
	/**
	 * These registrations are made in onResume and undone in onPause, and a null value means
	 * nothing is registered.
	 */
	private DatabaseListener dbListener = null;
	private Handler handler;
	private String dateChangedTaskId = null;
	private String blockChangedTaskId = null;
	private BroadcastReceiver broadcastReceiver = null;
	private BroadcastReceiver onEditClosedReceiver = null;
	/**
	 * Latest posted read job; onFinishJob drops the outcome of any other job.
	 */
	private DatabaseJob<?> currentJob = null;
	
	/**
	 * Constructs a new logbook fragment.
	 * 
	 * @param dialogFrameId the resource ID of the dialog frame container
	 * @param fragmentContainerId the resource ID of the fragment container
	 * @param calendarContainerId the resource ID of the calendar container
	 * @param activityTreeResource the resource with activity tree nodes
	 * @param activityTreeTable the table with activity tree nodes
	 */
	public LogbookFragment(int dialogFrameId, int fragmentContainerId,
			int calendarContainerId, String activityTreeResource,
			String activityTreeTable) {
		this.dialogFrameId = dialogFrameId;
		this.dialogFragmentContainerId = fragmentContainerId;
		this.calendarContainerId = calendarContainerId;
		this.activityTreeResource = activityTreeResource;
		this.activityTreeTable = activityTreeTable;
		// Default grid runs from 06:00 until midnight; BlockChangedTask treats an end of 00:00 as
		// having no end time.
		startTime = new LocalTime(6, 0, 0);
		endTime = new LocalTime(0, 0, 0);
		interval = DEFAULT_INTERVAL;
		// Created with no arguments, so it is bound to the looper of the thread that constructs
		// the fragment; onDatabaseEvent posts reloads to it.
		handler = new Handler();
	}
	
	/**
	 * Sets the rating columns that should be used.
	 * 
	 * @param ratingColumns the rating columns
	 */
	public void setRatingColumns(List<LogbookRatingColumn> ratingColumns) {
		// Replaces the list used by onCreateView and createEditFragment.
		this.ratingColumns = ratingColumns;
	}

	/**
	 * Adds a rating column.
	 * 
	 * @param name the sample activity log column name
	 * @param labelResourceId the rating label string resource ID
	 */
	public void addRatingColumn(String name, int labelResourceId) {
		ratingColumns.add(new LogbookRatingColumn(name, labelResourceId));
	}
	
	/**
	 * Set start time that will be shown in the logbook.
	 *
	 * @param startTime start time
	 */
	public void setStartTime(LocalTime startTime) {
		this.startTime = startTime;
	}
	
	/**
	 * Set end time that will be shown in the logbook.
	 *
	 * @param endTime end time
	 */
	public void setEndTime(LocalTime endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Set a time interval in minutes that represents one activity.
	 *
	 * @param interval time interval in minutes 
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	/**
	 * Sets the maximum number of days before and after the current date to 
	 * browse.
	 * 
	 * @param maxPrevDays the maximum number of days before the current date to
	 * browse
	 * @param maxNextDays the maximum number of days after the current date to
	 * browse
	 */
	public void setMaxPrevNextDays(int maxPrevDays, int maxNextDays) {
		this.maxPrevDays = maxPrevDays;
		this.maxNextDays = maxNextDays;
	}
	
	/**
	 * Returns the maximum number of days before the current date to browse.
	 * 
	 * @return the maximum number of days
	 */
	public int getMaxPrevDays() {
		return maxPrevDays;
	}
	
	/**
	 * Returns the maximum number of days after the current date to browse.
	 * 
	 * @return the maximum number of days
	 */
	public int getMaxNextDays() {
		return maxNextDays;
	}
	
	/**
	 * Show add button to add activity rating beyond time box
	 *
	 * @param showAddButton true if the button should be shown
	 */
	public void setShowAddButton(boolean showAddButton) {
		this.showAddButton = showAddButton;
	}
	
	/**
	 * Set add button options.
	 * 
	 * @param showAddButton add button should be shown
	 * @param reserveFABSpace space is reserved for add button
	 */
	public void setShowAddButton(boolean showAddButton,
			boolean reserveFABSpace) {
		this.showAddButton = showAddButton;
		this.reserveFABSpace = reserveFABSpace;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_logbook, container, false);
		
		prevDayBtn = view.findViewById(R.id.prev_day);
		prevDayBtn.setOnClickListener(click -> goPreviousDay());
		nextDayBtn = view.findViewById(R.id.next_day);
		nextDayBtn.setOnClickListener(click -> goNextDay());
		dateView = view.findViewById(R.id.date);
		dateView.setOnClickListener(click -> onDateClick());
		overviewFrame = view.findViewById(R.id.overview_frame);
		editFrame = view.findViewById(R.id.edit_frame);

		logbookView = view.findViewById(R.id.logbook);
		// Both views get the same block layout and columns, so a time clicked in the overview maps
		// to the same block in the edit grid.
		logbookView.setTimeBlocks(startTime, endTime, interval);
		for (LogbookRatingColumn ratingColumn : ratingColumns) {
			logbookView.addRatingColumn(ratingColumn.getName(),
					ratingColumn.getLabelResourceId());
		}
		// Clicks on empty blocks and on existing items go to separate handlers, which differ in
		// whether they cancel a pending click first.
		logbookView.setOnTimeBlockClickListener((logbookView, time) ->
				onTimeBlockClick(time));
		logbookView.setOnItemClickListener((logbookView, item, ratingName) ->
				onItemClick(item, ratingName));
		
		addButton = view.findViewById(R.id.add_button);
		// Measured before the visibility choice because the height is needed in both branches, as
		// scroll space or as reserved space.
		int addButtonHeight = getAddButtonHeight();
		if (showAddButton) {
			addButton.show();
			// Bottom scroll space equals the button's measured height plus its bottom margin.
			logbookView.setScrollBottomSpace(addButtonHeight);
			addButton.setOnClickListener(button -> onAddClick());
		} else {
			addButton.hide();
			// A hidden button reserves the same space only when reserveFABSpace was set through
			// setShowAddButton(boolean, boolean).
			int bottomSpace = reserveFABSpace ? addButtonHeight : 0;
			logbookView.setScrollBottomSpace(bottomSpace);
		}
		
		logbookOverview = view.findViewById(R.id.logbook_overview);
		logbookOverview.setTimeBlocks(startTime, endTime, interval);
		for (LogbookRatingColumn ratingColumn : ratingColumns) {
			logbookOverview.addRatingColumn(ratingColumn.getName(),
					ratingColumn.getLabelResourceId());
		}
		logbookOverview.setOnTimeClickListener((view1, time) ->
				onOverviewTimeClick(time));

		tabBar = view.findViewById(R.id.tab_bar);
		tabBar.setOnTabSelectedListener((tabBar, tab) ->
				onTabSelected(tab.getId()));
		// On first creation both tabs are added and edit is selected. On restore, this branch adds
		// no tabs and only calls onTabSelected to set frame visibility.
		if (savedInstanceState == null) {
			tabBar.addTab(new RRDTabBar.Tab(TAB_OVERVIEW,
					R.string.logbook_overview));
			tabBar.addTab(new RRDTabBar.Tab(TAB_EDIT, R.string.logbook_edit));
			tabBar.selectTab(TAB_EDIT);
		} else {
			if (savedInstanceState.containsKey(STATE_KEY_SELECTED_TAB)) {
				String selectedTab =
						savedInstanceState.getString(STATE_KEY_SELECTED_TAB);
				onTabSelected(selectedTab);
			}
		}
		
		// Select the current date, or the date that was last selected if the
		// fragment is being re-created from saved state
		LocalDate date = null;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(STATE_KEY_CURRENT_DATE)) {
				String dateStr = savedInstanceState.getString(
						STATE_KEY_CURRENT_DATE);
				// The pattern matches the one used by onSaveInstanceState, so a saved date
				// round-trips.
				DateTimeFormatter fmt =
						DateTimeFormat.forPattern("yyyy-MM-dd");
				date = fmt.parseLocalDate(dateStr);
			}
		}
		// Without a saved date the view starts at today; the date is not clamped here, because
		// loadDate in onResume does that.
		if (date == null) {
			date = new LocalDate();
		}
		currentDate = date;
		
		return view;
	}
	
	/**
	 * Measures with UNSPECIFIED so the button reports its natural size even before layout has run,
	 * then adds the bottom margin only when the params carry margins. For example, a 56 px button
	 * with a 16 px margin gives 72.
	 */
	private int getAddButtonHeight() {
		int measureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		addButton.measure(measureSpec, measureSpec);
		int buttonHeight = addButton.getMeasuredHeight();
		ViewGroup.LayoutParams params = addButton.getLayoutParams();
		if (params instanceof ViewGroup.MarginLayoutParams) {
			buttonHeight += ((ViewGroup.MarginLayoutParams)params).bottomMargin;
		}
		return buttonHeight;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host must be a MainActivity, because the cast would otherwise fail here and in the
		// click handlers.
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		ScreenManager screenManager = activity.getScreenManager();
		StringResourceResolver stringResolver =
				new StringResourceResolver(screenManager.getProjectStrings());
		logbookOverview.setStringResolver(stringResolver);
		logbookView.setStringResolver(stringResolver);
		// May be null when no child fragment of the main fragment contains dialogFrameId;
		// openEditFragment and onEditClosed use it directly.
		dialogFrame = findDialogFrame(mainFragment);
		// Removes a receiver left from an earlier call, so at most one edit-closed receiver is
		// registered by this fragment.
		if (onEditClosedReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					onEditClosedReceiver);
		}
		onEditClosedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LogbookFragment.this.onEditClosed();
			}
		};
		IntentFilter intentFilter = new IntentFilter(ACTION_EDIT_CLOSED);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				onEditClosedReceiver, intentFilter);
	}
	
	private void onEditClosed() {
		dialogFrame.setVisibility(View.GONE);
	}
	
	/**
	 * Searches the views of the main fragment's child fragments in list order and returns the
	 * first view with dialogFrameId.
	 */
	private View findDialogFrame(MainFragment mainFragment) {
		List<Fragment> fragments =
				mainFragment.getChildFragmentManager().getFragments();
		for (Fragment fragment : fragments) {
			View view = fragment.getView().findViewById(dialogFrameId);
			if (view != null) {
				return view;
			}
		}
		return null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Context context = getContext();
		// Returning early leaves all task ids and listeners null, so onPause has nothing to
		// cancel.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			// This is not the current main fragment, so avoid listeners and
			// such being registered
			return;
		}
		
		// The project code and user id stored here are read later by ReadActivityLogJob and
		// readActivityLog.
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		
		TaskScheduler taskScheduler =
				AppComponents.get(TaskScheduler.class);
		
		// Run at midnight
		dateChangedTaskId = taskScheduler.generateTaskId();
		taskScheduler.scheduleTask(context, new DateChangedTask(),
				dateChangedTaskId);
		
		// Run at start of new time block
		blockChangedTaskId = taskScheduler.generateTaskId();
		taskScheduler.scheduleTask(context, new BlockChangedTask(),
			blockChangedTaskId);
		
		// A completed read sync reloads the shown date without scrolling to the current time.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onDatabaseSyncComplete();
			}
		};
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, intentFilter);
		
		// Listens to the "r2d2samples" database; onDatabaseEvent keeps only activity_log events.
		dbListener = this::onDatabaseEvent;
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);
		
		// Reloads the remembered date and scrolls to now if it is today; loadDate may move the
		// date into the allowed window.
		LocalDate today = new LocalDate();
		loadDate(currentDate, today, true);
	}
	
	@Override
	public void onPause() {
		Context context = getContext();
		TaskScheduler taskScheduler =
				AppComponents.get(TaskScheduler.class);
		// Each cancellation is guarded because onResume may have returned before registering
		// anything.
		if (dateChangedTaskId != null) {
			taskScheduler.cancelTask(context, dateChangedTaskId);
			dateChangedTaskId = null;
		}
		if (blockChangedTaskId != null) {
			taskScheduler.cancelTask(context, blockChangedTaskId);
			blockChangedTaskId = null;
		}
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener(
					"r2d2samples", dbListener);
			dbListener = null;
		}
		super.onPause();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved as yyyy-MM-dd and parsed back with the same pattern in onCreateView.
		if (currentDate != null) {
			outState.putString(STATE_KEY_CURRENT_DATE,
					currentDate.toString("yyyy-MM-dd"));
		}
		RRDTabBar.Tab selectedTab = tabBar.getSelectedTab();
		if (selectedTab != null) {
			outState.putString(STATE_KEY_SELECTED_TAB, selectedTab.getId());
		}
	}
	
	@Override
	public void onDestroy() {
		// Removes the edit-closed receiver, then broadcasts ACTION_LOGBOOK_CLOSED for listeners
		// elsewhere.
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(getContext());
		if (onEditClosedReceiver != null) {
			// Unregister the receiver
			broadcastManager.unregisterReceiver(onEditClosedReceiver);
			onEditClosedReceiver = null;
		}
		
		// Notify listeners that this fragment is closing
		Intent intent = new Intent(ACTION_LOGBOOK_CLOSED);
		broadcastManager.sendBroadcast(intent);
		
		super.onDestroy();
	}
	
	/**
	 * Shows the frame whose id matches and hides the other; an id matching neither tab hides both.
	 */
	private void onTabSelected(String tabId) {
		overviewFrame.setVisibility(
				tabId.equals(TAB_OVERVIEW) ? View.VISIBLE : View.GONE);
		editFrame.setVisibility(
				tabId.equals(TAB_EDIT) ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Called by DateChangedTask at midnight, and the branches are exclusive. For example, with
	 * maxPrevDays 6 and the 4th shown when today moves from the 10th to the 11th, the minimum
	 * becomes the 5th and the 4th is replaced by it. If the 10th was shown as today, the view
	 * jumps to the 11th instead.
	 */
	private void onDateChanged() {
		LocalDate today = new LocalDate();
		LocalDate minDate = today.minusDays(maxPrevDays);
		LocalDate maxDate = today.plusDays(maxNextDays);
		if (showingToday && !currentDate.isEqual(today)) {
			// Reload the logbook if "today" changed and the old today was being
			// displayed
			loadDate(today, today, true);
		} else if (currentDate.isBefore(minDate)) {
			// Make sure the current date doesn't go out of bounds when "today"
			// increases
			loadDate(minDate, today, true);
		} else if (currentDate.isAfter(maxDate)) {
			// Also make sure the current date doesn't go out of bounds when
			// the current date is in the future
			loadDate(maxDate, today, true);
		}
	}
	
	/**
	 * Passes the present time so the grid can update the ratings of blocks that have just ended or
	 * started.
	 */
	private void onBlockChanged() {
		// Update the rating of time block(s)
		LocalDateTime time = new LocalDateTime();
		logbookView.updateRatings(time);
	}
	
	private void onDatabaseSyncComplete() {
		LocalDate today = new LocalDate();
		loadDate(currentDate, today, false);
	}
	
	/**
	 * Rows from other tables are ignored; the reload is posted to the handler so the views are
	 * touched on its thread rather than on the notifying thread.
	 */
	private void onDatabaseEvent(DatabaseEvent event) {
		if (!event.getTable().equals("activity_log")) return;
		
		handler.post(this::onActivityLogTableEvent);
	}
	
	private void onActivityLogTableEvent() {
		// A posted reload can run after onPause, so it is dropped unless the fragment is still
		// resumed.
		if (!isResumed()) {
			return;
		}
		LocalDate today = new LocalDate();
		loadDate(currentDate, today, false);
	}
	
	private void onTimeBlockClick(LocalTime time) {
		// Unlike item and add clicks, this posts without calling cancelClickHandler first.
		postClickHandler(() -> performTimeBlockClick(time));
	}
	
	private void performTimeBlockClick(LocalTime time) {
		LocalDateTime dateTime = new LocalDateTime();
		LogbookEditFragment fragment = createEditFragment();
		// The edit fragment receives the clicked block's start on the shown date, plus the present
		// time.
		fragment.initTimeBlockClick(currentDate.toLocalDateTime(time),
				dateTime);
		openEditFragment(fragment);
	}
	
	private void onItemClick(ActivityLog item, String ratingName) {
		// Cancel a pending click
		cancelClickHandler();
		LocalDateTime dateTime = new LocalDateTime();
		// Only an item with a rating column whose end time is still in the future is refused with
		// an alert before any click is posted; a null item or null rating name skips the check.
		if (ratingName != null) {
			if (item != null) {
				if (dateTime.isBefore(item.toEndTime())) {
					showAlert(R.string.rate_future_log_alert);
					return;
				}
			}
		}

		// Open the edit fragment from a posted click handler
		postClickHandler(() -> performItemClick(item, ratingName));
	}
	
	private void performItemClick(ActivityLog item, String ratingName) {
		LocalDateTime dateTime = new LocalDateTime();
		LogbookEditFragment fragment = createEditFragment();
		fragment.initItemClick(item, ratingName, dateTime);
		openEditFragment(fragment);
	}
	
	private void onAddClick() {
		// Cancel a pending click
		cancelClickHandler();
		// Open the edit fragment from a posted click handler
		postClickHandler(this::performAddClick);
	}
	
	private void performAddClick() {
		LocalDateTime dateTime = new LocalDateTime();
		// Ignored until the read job for currentDate has delivered its result, so
		// findEmptyTimeBlock never searches the list that loadDate cleared.
		if (!currentDateLoaded) {
			// Only handle the click if the date is loaded
			return;
		}
		
		LocalTime fromTime;
		// For example, at 14:20 on the shown day the search for an empty block starts at 14:20,
		// while on other days it starts at 00:00; with none found, an alert is shown.
		if (dateTime.toLocalDate().isEqual(currentDate)) {
			// The current date is today: provide a rating starting at the
			// current time
			fromTime = dateTime.toLocalTime();
		} else {
			// Another date: start at start of day
			fromTime = new LocalTime(0, 0, 0);
		}
		LocalTime emptyBlock = logbookView.findEmptyTimeBlock(fromTime);
		if (emptyBlock == null) {
			showAlert(R.string.logbook_completed_today);
			return;
		}
		
		LogbookEditFragment fragment = createEditFragment();
		fragment.initTimeBlockClick(currentDate.toLocalDateTime(emptyBlock),
				dateTime);
		openEditFragment(fragment);
	}
	
	/**
	 * Each edit fragment gets the same block layout, activity tree source and rating columns as
	 * this fragment.
	 */
	private LogbookEditFragment createEditFragment() {
		LogbookEditFragment fragment = new LogbookEditFragment();
		fragment.initFragment(startTime, endTime, interval, activityTreeResource,
				activityTreeTable, ratingColumns);
		return fragment;
	}
	
	/**
	 * The dialog frame is made visible before the transaction and hidden again by onEditClosed
	 * when ACTION_EDIT_CLOSED is broadcast; the transaction goes on the back stack.
	 */
	private void openEditFragment(LogbookEditFragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		
		// Show the hidden dialog container, which is hidden again when the
		// edit fragment is closed
		dialogFrame.setVisibility(View.VISIBLE);
		
		FragmentTransaction ft =
				mainFragment.getChildFragmentManager().beginTransaction();
		ft.add(dialogFragmentContainerId, fragment, null);
		ft.addToBackStack(null);
		ft.commit();
	}
	
	/**
	 * A time clicked in the overview opens the edit tab and scrolls the grid to that time.
	 */
	private void onOverviewTimeClick(LocalTime time) {
		// Switch to edit tab, scroll to selected time.
		tabBar.selectTab(TAB_EDIT);
		logbookView.scrollToTime(time);
	}

	private void showAlert(int msgResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMessage(msgResId);
		builder.setPositiveButton(R.string.ok, (dialog, id) ->
				dialog.dismiss());
		builder.show();
	}
	
	/**
	 * Does nothing when the fragment is not resumed or is not the visible main fragment, leaving
	 * currentDate as it was. For example, with limits of 6 and today the 10th, the window is the
	 * 4th to the 16th, and a request for the 2nd becomes the 4th.
	 */
	private void loadDate(LocalDate date, LocalDate today,
			boolean scrollToTimeOfDay) {
		Context context = getContext();
		if (!isResumed() ||
				!ScreenManager.isProjectMainFragmentVisible(context)) {
			return;
		}
		
		LocalDate minDate = today.minusDays(maxPrevDays);
		LocalDate maxDate = today.plusDays(maxNextDays);
		if (date.isBefore(minDate)) {
			date = minDate;
		}
		if (date.isAfter(maxDate)) {
			date = maxDate;
		}
		
		// INVISIBLE rather than GONE keeps the header layout fixed when a button disappears at
		// either bound.
		if (date.isAfter(minDate)) {
			prevDayBtn.setVisibility(View.VISIBLE);
		} else {
			prevDayBtn.setVisibility(View.INVISIBLE);
		}
		if (date.isBefore(maxDate)) {
			nextDayBtn.setVisibility(View.VISIBLE);
		} else {
			nextDayBtn.setVisibility(View.INVISIBLE);
		}

		// Items are cleared only when the date actually changes; reloading the same date keeps the
		// old items until onReadActivityLog compares them with the new result.
		if (currentDate == null || !date.isEqual(currentDate)) {
			currentDate = date;
			currentDateLoaded = false;
			// Clear the items of the previous date until the new date is
			// loaded
			logbookView.setItems(new ArrayList<>());
			logbookOverview.setItems(new ArrayList<>());
		}

		showingToday = date.isEqual(today);
		if (showingToday && scrollToTimeOfDay) {
			logbookView.scrollToTime(new LocalTime());
		}
		
		DateViewController.showDate(getContext(), date, dateView, today);
		
		// Replacing currentJob means that a job still running for an earlier request will have its
		// result dropped by onFinishJob.
		currentJob = new ReadActivityLogJob(date);
		postDatabaseJob((ReadActivityLogJob)currentJob, new ReadActivityLogListener());
	}

	/**
	 * Selects the user's rows whose localTime lies in the range from the date at 00:00:00.000
	 * (inclusive) to the next day at 00:00:00.000 (exclusive), sorted by localTime. Both bounds
	 * are strings in a fixed-width format, so they order like the times they encode.
	 */
	private List<ActivityLog> readActivityLog(DatabaseConnection db,
			LocalDate date) throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(db, project);
		
		LocalTime time = new LocalTime(0, 0, 0);
		LocalDateTime dateTime1 = date.toLocalDateTime(time);
		LocalDateTime dateTime2 = dateTime1.plusDays(1);
		String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS";
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						dateTime1.toString(dateTimeFormat)),
				new DatabaseCriteria.LessThan("localTime",
						dateTime2.toString(dateTimeFormat)));
		DatabaseSort[] sort = { new DatabaseSort("localTime", true) };
		return database.select(new ActivityLogTable(), criteria, 0, sort);
	}
	
	/**
	 * Results arriving after a pause are ignored. Otherwise the date is marked loaded even when
	 * the items are unchanged, and the views are set only if the list differs from the grid's
	 * items.
	 */
	private void onReadActivityLog(List<ActivityLog> logItems) {
		if (!isResumed()) return;
		
		currentDateLoaded = true;
		if (logItems.equals(logbookView.getItems())) {
			return;
		}
		logbookView.setItems(logItems);
		logbookOverview.setItems(logItems);
	}
	
	private void showLoadError() {
		MainActivity activity = (MainActivity)getActivity();
		ToastManager.showToast(activity, R.string.unexpected_error, ToastManager.LENGTH_SHORT);
	}
	
	private void goPreviousDay() {
		// loadDate clamps the result, and the arrow buttons are hidden at the bounds.
		LocalDate date = currentDate.minusDays(1);
		loadDate(date);
	}
	
	private void goNextDay() {
		LocalDate date = currentDate.plusDays(1);
		loadDate(date);
	}

	/**
	 * Public entry point that uses today as the reference and scrolls to the current time when
	 * today is shown.
	 */
	public void loadDate(LocalDate date) {
		loadDate(date, new LocalDate(), true);
	}
	
	private void onDateClick() {
		postClickHandler(this::performDateClick);
	}
	
	private void performDateClick() {
		if (currentDate == null) {
			return;
		}
		
		MainActivity activity = (MainActivity)getActivity();
		FragmentTransaction ft = activity.getMainFragment()
				.getChildFragmentManager().beginTransaction();
		Fragment fragment = new LogbookCalendarFragment();
		Bundle args = new Bundle();
		// Uses the same yyyy-MM-dd pattern as the saved state under the argument key
		// "selectedDate".
		args.putString("selectedDate", currentDate.toString("yyyy-MM-dd"));
		fragment.setArguments(args);
		ft.add(calendarContainerId, fragment, null);
		ft.addToBackStack(null);
		ft.commit();
	}

    /**
     * Takes the project and user from the fragment's fields when constructed, and runs
     * readActivityLog for its date on the connection it is given.
     */
    private class ReadActivityLogJob extends DatabaseJob<List<ActivityLog>> {
		private LocalDate date;

		public ReadActivityLogJob(LocalDate date) {
			super(project, user);
			this.date = date;
		}

		@Override
		protected List<ActivityLog> runDatabaseJob(DatabaseConnection connection,
				String project, String userId) throws DatabaseException {
			return readActivityLog(connection, date);
		}
	}

	/**
	 * Every callback goes through onFinishJob, so only the outcome of the current job updates the
	 * views or shows an error; a cancellation just clears currentJob.
	 */
	private class ReadActivityLogListener
			implements DatabaseJobListener<List<ActivityLog>> {
		@Override
		public void onSuccess(DatabaseJob<List<ActivityLog>> job,
				List<ActivityLog> result) {
			if (onFinishJob(job)) {
				onReadActivityLog(result);
			}
		}
		
		@Override
		public void onCancelled(DatabaseJob<List<ActivityLog>> job) {
			onFinishJob(job);
		}
		
		@Override
		public void onIOException(DatabaseJob<List<ActivityLog>> job,
				IOException e) {
			if (onFinishJob(job)) {
				showLoadError();
			}
		}
		
		@Override
		public void onDatabaseException(DatabaseJob<List<ActivityLog>> job,
				DatabaseException e) {
			if (onFinishJob(job)) {
				showLoadError();
			}
		}
		
		/**
		 * Compares by identity and clears currentJob on a match, so only the first finish callback
		 * for that job returns true.
		 */
		private boolean onFinishJob(DatabaseJob<?> job) {
			if (currentJob != job) return false;
			currentJob = null;
			return true;
		}
	}

	/**
	 * First runs at the next midnight and repeats every day.
	 */
	private class DateChangedTask extends AbstractScheduledTask {
		public DateChangedTask() {
			LocalDate date = new LocalDate().plusDays(1);
			LocalTime time = new LocalTime(0, 0, 0);
			TaskSchedule.TimeSchedule schedule =
					new TaskSchedule.TimeSchedule(date, time);
			schedule.setRepeatDate(new DateDuration(1, DateUnit.DAY));
			setSchedule(schedule);
		}
		
		@Override
		public String getName() {
			// Joins the outer and inner simple class names, for example
			// "LogbookFragment.DateChangedTask".
			return LogbookFragment.class.getSimpleName() + "." +
					getClass().getSimpleName();
		}
		
		@Override
		public void run(Object context, String taskId, DateTime startedAt,
				ScheduleParams scheduleParams) {
			onDateChanged();
		}
	}
	
	/**
	 * Starts today at startTime and repeats every interval minutes, restarting daily; for example,
	 * 06:00 with 15 minutes gives 06:00, 06:15, 06:30 and so on. An end time is set only when
	 * endTime is after midnight, so with the default 00:00 there is none.
	 */
	private class BlockChangedTask extends AbstractScheduledTask {
		public BlockChangedTask() {
			TaskSchedule.TimeSchedule schedule =
					new TaskSchedule.TimeSchedule(new LocalDate(), startTime);
			schedule.setRepeatDate(new DateDuration(1, DateUnit.DAY));
			schedule.setRepeatTime(new TimeDuration(interval, TimeUnit.MINUTE));
			if (endTime.isAfter(new LocalTime(0, 0, 0))) {
				schedule.setEndTime(endTime);
			}
			setSchedule(schedule);
		}
		
		@Override
		public String getName() {
			return LogbookFragment.class.getSimpleName() + "." +
					getClass().getSimpleName();
		}
		
		@Override
		public void run(Object context, String taskId, DateTime startedAt,
				ScheduleParams scheduleParams) {
			onBlockChanged();
		}
	}
}
