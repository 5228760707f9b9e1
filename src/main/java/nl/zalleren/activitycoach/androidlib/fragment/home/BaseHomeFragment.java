/*
 * Shows one summary panel per registered home widget for a selected day and opens a widget's
 * module fragment when its panel or bottom menu item is clicked. onCreateViewPostInit builds the
 * view, reads the session from AppState, adds the panels and sets the day. onStartPostInit fills
 * the bottom menu once. Each resume registers a sync-complete broadcast receiver and, if needed, a
 * database listener, and onPause removes them. updateData splits the widgets by data source and
 * posts a local database job and a remote R2D2 job. Their results reach onDataLoaded, which passes
 * them to the widgets only if the day is still the selected one.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.MainMenuController;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.DayTabBrowserView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledLinearLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Base class for the home fragment of ActivityCoach apps. It shows a panel
 * for each {@link #addWidget(GeneralHomeWidget) widget} in the {@link
 * #getWidgetArea() widget area} with the data of the current date, and opens
 * the module of a widget when it is clicked.
 */
public abstract class BaseHomeFragment extends ActivityCoachFragment {
	/**
	 * Bundle key for the container id that module fragments are added to; it is read back in
	 * onCreateViewPostInit.
	 */
	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	
	/**
	 * Key under which the selected day is saved as "yyyy-MM-dd"; it is prefixed with the class
	 * name so it does not clash with other keys in the same state bundle.
	 */
	private static final String STATE_KEY_CURRENT_DATE =
			BaseHomeFragment.class.getName() + "_currentDate";
	
	private MainActivity activity;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;
	/**
	 * Filled by subclasses through addWidget; the order here is the order of panels, bottom menu
	 * items and data reads.
	 */
	private List<GeneralHomeWidget> widgets = new ArrayList<>();
	private LocalDate currentDate;
	private int fragmentContainerId;
	private Handler handler = new Handler();
	
	// Only non-null while activity is resumed
	private BroadcastReceiver broadcastReceiver = null;
	
	// Only non-null while activity is resumed
	private DatabaseListener dbListener = null;
	
	/**
	 * firstStart makes the bottom menu build run once per instance, and firstResume makes only the
	 * first resume animate the loaded data.
	 */
	private boolean firstStart = true;
	private boolean firstResume = true;
	/**
	 * Module name requested through openModule(String) while the fragment was not resumed;
	 * onResumePostInit opens it and clears it.
	 */
	private String initModule = null;
	
	public BaseHomeFragment() {
	}
	
	/**
	 * Stores the id in the arguments rather than a field so it survives the fragment being
	 * recreated from saved state.
	 */
	public BaseHomeFragment(int fragmentContainerId) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		setArguments(args);
	}
	
	/**
	 * Adds a widget to the home screen. Widgets that are added before the
	 * view is created get a panel in the {@link #getWidgetArea() widget
	 * area}.
	 * 
	 * @param widget the widget
	 */
	protected void addWidget(GeneralHomeWidget widget) {
		// Panels are created only in onCreateViewPostInit, so a widget added after that gets no
		// panel until the view is created again.
		widgets.add(widget);
	}
	
	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			final ScaledFrameLayout view, Bundle savedInstanceState) {
		super.onCreateViewPostInit(inflater, view, savedInstanceState);
		
		Context context = getContext();
		// When the project main fragment is not visible, nothing after this runs: no panels are
		// added, and project, user, token and currentDate stay unset.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return;
		}
		
		createHomeFragmentView(view);
		
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		MobileAppConfig config = MobileAppConfig.getInstance();
		r2d2BaseUrl = config.getR2D2BaseUrl();
		
		DayTabBrowserView dayBrowser = getDayBrowser();
		dayBrowser.setOnDayClickListener((e, row) -> gotoDate(row));
		for (GeneralHomeWidget widget : widgets) {
			addWidgetPanel(widget);
		}
		fragmentContainerId = getArguments().getInt(ARG_FRAGMENT_CONTAINER_ID);
		// Defaults to today; a saved date below replaces it, and the data load for a restored date
		// happens in onResumePostInit rather than here.
		currentDate = new LocalDate();
		
		if (savedInstanceState == null) {
			dayBrowser.setSelectedDate(currentDate);
			gotoDate(currentDate);
		}
		else {
			if (savedInstanceState.containsKey(STATE_KEY_CURRENT_DATE)) {
				String s =
						savedInstanceState.getString(STATE_KEY_CURRENT_DATE);
				currentDate = DateTimeFormat.forPattern("yyyy-MM-dd")
						.parseLocalDate(s);
			}
		}
		
		addOnDateChangedListener(date -> setCurrentDate(currentDate));
	}
	
	@Override
	protected void onStartPostInit() {
		super.onStartPostInit();
		
		activity = (MainActivity)getActivity();
		// activity is refreshed on every start, but the bottom menu items are rebuilt only on the
		// first start.
		if (!firstStart) {
			return;
		}
		firstStart = false;
		
		// Clear bottom menu items and add widgets as bottom menu items
		MainMenuController mainMenuController =
				activity.getScreenManager().getMainMenuController();
		mainMenuController.clearBottomMenuItems();
		for (GeneralHomeWidget widget : widgets) {
			mainMenuController.createBottomMenuItem(
					widget.getMainMenuIconInfo(), () -> {
						onMenuWidgetClick(widget);
					});
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// currentDate is null when onCreateViewPostInit returned early, and then nothing is saved.
		if (currentDate != null) {
			outState.putString(STATE_KEY_CURRENT_DATE,
					currentDate.toString("yyyy-MM-dd"));
		}
	}
	
	private void addWidgetPanel(final GeneralHomeWidget widget) {
		LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
		
		Context context = getContext();
		// Converts 16 dp to pixels for the left, right and bottom margins; with a density of 2.0
		// this gives 32 px.
		int layoutMargin = Math.round(
				context.getResources().getDisplayMetrics().density*16);
		layoutParams.leftMargin = layoutMargin;
		layoutParams.rightMargin = layoutMargin;
		layoutParams.bottomMargin = layoutMargin;
		
		View widgetView = widget.getWidget(context);
		getWidgetArea().addView(widgetView, layoutParams);
		widgetView.setOnClickListener((e) -> onWidgetClick(widget));
	}
	
	private void onMenuWidgetClick(GeneralHomeWidget widget) {
		performWidgetClick(widget);
	}
	
	private void onWidgetClick(GeneralHomeWidget widget) {
		// Panel clicks are passed to postClickHandler of the superclass instead of running
		// directly.
		postClickHandler(() -> performWidgetClick(widget));
	}
	
	private void performWidgetClick(GeneralHomeWidget widget) {
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			return;
		}
		openModule(widget);
	}
	
	/**
	 * Opens the specified module. If the fragment is not resumed, the module
	 * is opened when it is resumed.
	 *
	 * @param module the module
	 */
	public void openModule(String module) {
		// Only the latest request is kept; an earlier pending module name is overwritten.
		if (!isResumed()) {
			initModule = module;
			return;
		}
		
		// Matches the module name against each widget's menu icon name and opens the first match;
		// an unknown name does nothing.
		for (GeneralHomeWidget widget : widgets) {
			if (widget.getMainMenuIconInfo().getName().equals(module)) {
				openModule(widget);
				break;
			}
		}
	}
	
	/**
	 * Opens the module of the specified widget in the fragment container on
	 * top of the home fragment.
	 */
	private void openModule(GeneralHomeWidget widget) {
		// The module is added as a child of the activity's main fragment, not of this fragment, so
		// the container id must belong to that fragment's view.
		AppState appState = AppState.getInstance();
		MainFragment mainFragment = activity.getMainFragment();
		Class<?> projectMainFragmentClass =
				ProjectUIRepository.findProjectByCode(
						appState.getProject().getCode()).getMainFragment();
		
		// Remove other child fragments
		removeChildFragments(mainFragment, true, (fr) ->
				(fr.getClass() != projectMainFragmentClass) && (fr != this));
		
		// Activate selected module icon menu
		activity.getScreenManager().getMainMenuController()
				.setCheckedBottomMenuItem(
						widget.getMainMenuIconInfo().getName(), true);
		
		// Add detail fragment on top of the other views (fragments)
		FragmentTransaction transaction = mainFragment.getChildFragmentManager()
				.beginTransaction();
		// Putting the add on the back stack lets Back pop the module and show home again.
		transaction.addToBackStack("home");
		
		ActivityCoachFragment detailFragment =
				widget.createFragment(fragmentContainerId, currentDate);
		transaction.add(fragmentContainerId, detailFragment);
		
		transaction.commit();
	}
	
	public void onCloseWidget() {
		// Sets the bottom menu item named "home" with false when a module is closed.
		activity.getScreenManager()
				.getMainMenuController().setCheckedBottomMenuItem("home",
						false);
	}
	
	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			return;
		}
		
		// Open a module that was requested while not resumed
		if (this.initModule != null) {
			// The field is copied and cleared before posting so a later resume does not open the
			// same module again. Posting runs openModule after this resume finishes, when
			// isResumed() is true.
			final String initModule = this.initModule;
			this.initModule = null;
			handler.post(() -> openModule(initModule));
		}
		
		// Only the first resume passes animate = true; later resumes, broadcasts and database
		// events reload without animation.
		boolean firstResume = this.firstResume;
		this.firstResume = false;
		LocalDate today = new LocalDate();
		
		// Refreshes the date label, which also covers a day restored from saved state.
		setCurrentDate(currentDate);
		
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				BaseHomeFragment.this.onReceiveBroadcast(intent);
			}
		};
		// A sync-complete broadcast reloads the data for the selected day through
		// onReceiveBroadcast.
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(
				broadcastReceiver, new IntentFilter(
						"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE"));
		
		// The listener is registered only when at least one widget lists tables to watch. Each
		// event is posted to the handler, so onDatabaseEvent runs on the looper of the thread that
		// built the fragment.
		if (hasUpdateDatabaseTable()) {
			dbListener = event ->
					handler.post(() -> BaseHomeFragment.this.onDatabaseEvent(
							event));
			DatabaseListenerRepository.getInstance().addDatabaseListener(
					"r2d2samples", dbListener);
		}
		
		// This includes scheduling new widget jobs
		updateData(currentDate, today, firstResume);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Both registrations are undone and nulled here, so each resume registers exactly one new
		// receiver and one listener.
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
	}
	
	private void onReceiveBroadcast(Intent intent) {
		if (intent.getAction().equals(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE")) {
			updateData(currentDate, new LocalDate(), false);
		}
	}
	
	private void onDatabaseEvent(DatabaseEvent event) {
		Context context = getContext();
		
		// If the database listener is not removed in time but the fragment
		// is suspended or the data is not visible, consume the event
		if (!isResumed() || !ScreenManager.isProjectMainFragmentVisible(
				context) || !isUpdateDatabaseTable(event.getTable())) {
			return;
		}
		
		updateData(currentDate, new LocalDate(), false);
	}
	
	/**
	 * A null or empty table list counts as nothing to watch; FoodDiaryHomeWidget returns null, for
	 * example.
	 */
	private boolean hasUpdateDatabaseTable() {
		for (GeneralHomeWidget widget : widgets) {
			List<String> tables = widget.getUpdateDatabaseTables();
			if (tables != null && !tables.isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	private boolean isUpdateDatabaseTable(String table) {
		for (GeneralHomeWidget widget : widgets) {
			List<String> tables = widget.getUpdateDatabaseTables();
			if (tables != null && tables.contains(table)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the stored day and its label change here; callers must call updateData themselves to
	 * reload.
	 */
	private void setCurrentDate(LocalDate date) {
		currentDate = date;
		
		// Update current date label
		Context context = getContext();
		I18nDateFormatter formatter = new I18nDateFormatter(context,
				"EEE, d MMM yyyy");
		String dateStr = formatter.format(currentDate);
		ScaledTextView currentDateView = getCurrentDateView();
		currentDateView.setText(dateStr);
		currentDateView.invalidate();
	}
	
	private void gotoDate(LocalDate date) {
		LocalDate today = new LocalDate();
		setCurrentDate(date);
		// Day taps and the first load animate the widgets.
		updateData(currentDate, today, true);
	}
	
	private void updateData(LocalDate date, LocalDate today, boolean animate) {
		List<GeneralHomeWidget> localDBWidgets = new ArrayList<>();
		List<GeneralHomeWidget> remoteDBWidgets = new ArrayList<>();
		
		for (GeneralHomeWidget widget : widgets) {
			// Each widget picks its source per day and today; a widget that returns neither
			// REMOTE_DB nor LOCAL_DB is not updated for that day.
			DataSourceType source = widget.getDataSourceType(date, today);
			if (source == DataSourceType.REMOTE_DB) {
				remoteDBWidgets.add(widget);
			}
			else if (source == DataSourceType.LOCAL_DB) {
				localDBWidgets.add(widget);
			}
		}
		
		// At most one job per source is posted, each carrying the day and the animate flag so a
		// late result can be matched to the day.
		if (!localDBWidgets.isEmpty()) {
			postDatabaseJob(new UpdateLocalDataJob(localDBWidgets, date,
					animate), new UpdateLocalDataListener());
		}
		if (!remoteDBWidgets.isEmpty()) {
			postR2D2ClientJob(new UpdateRemoteDataJob(remoteDBWidgets, date,
					animate), new UpdateRemoteDataListener());
		}
	}
	
	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection database) throws DatabaseException {
		// Fills job.widgetData in widget order; an exception from any widget stops the loop and
		// leaves runDatabaseJob, so onSuccess is not called for that job.
		for (GeneralHomeWidget widget : job.widgets) {
			Object data = widget.readLocalData(database, project, user,
					job.date);
			job.widgetData.put(widget, data);
		}
	}
	
	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onDataLoaded(job.date, job.widgetData, job.animate);
	}
	
	private void runUpdateRemoteData(UpdateRemoteDataJob job,
			R2D2Client client) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		for (GeneralHomeWidget widget : job.widgets) {
			Object data = widget.readRemoteData(client, project, user, job.date);
			job.widgetData.put(widget, data);
		}
	}
	
	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onDataLoaded(job.date, job.widgetData, job.animate);
	}
	
	/**
	 * Local and remote results arrive separately, so each call updates only the widgets in its own
	 * map.
	 */
	private void onDataLoaded(LocalDate date,
			Map<GeneralHomeWidget, Object> widgetData, boolean animate) {
		// Ignore events for old dates
		if (!date.isEqual(currentDate)) {
			return;
		}
		
		for (GeneralHomeWidget widget : widgetData.keySet()) {
			Object data = widgetData.get(widget);
			widget.showLoadedData(date, data, animate);
		}
	}
	
	protected abstract void createHomeFragmentView(
			ScaledFrameLayout frameLayout);
	
	protected abstract ScaledTextView getCurrentDateView();
	
	protected abstract DayTabBrowserView getDayBrowser();
	
	protected abstract ScaledLinearLayout getWidgetArea();
	
	/**
	 * Inner class, so the super call reads project and user from the fragment as they are when the
	 * job is constructed; results are stored on the job and runDatabaseJob returns null.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private List<GeneralHomeWidget> widgets;
		private LocalDate date;
		private boolean animate;
		private Map<GeneralHomeWidget, Object> widgetData =
				new LinkedHashMap<>();
		
		public UpdateLocalDataJob(List<GeneralHomeWidget> widgets,
				LocalDate date, boolean animate) {
			super(project, user);
			this.widgets = widgets;
			this.date = date;
			this.animate = animate;
		}
		
		@Override
		protected Object runDatabaseJob(
				DatabaseConnection databaseConnection, String project,
				String user) throws DatabaseException {
			runUpdateLocalData(this, databaseConnection);
			return null;
		}
	}
	
	private class UpdateLocalDataListener extends
			DatabaseJobErrorAdapter<Object> {
		public UpdateLocalDataListener() {
			super(activity);
		}
		
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The job passed back is the one posted in updateData, so the cast recovers its date
			// and widgetData.
			onUpdateLocalData((UpdateLocalDataJob)job);
		}
	}
	
	/**
	 * Captures r2d2BaseUrl, user and token at construction like the local job; results go into
	 * widgetData instead of the return value.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private List<GeneralHomeWidget> widgets;
		private LocalDate date;
		private boolean animate;
		private Map<GeneralHomeWidget, Object> widgetData =
				new LinkedHashMap<>();
		
		public UpdateRemoteDataJob(List<GeneralHomeWidget> widgets,
				LocalDate date, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.widgets = widgets;
			this.date = date;
			this.animate = animate;
		}
		
		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String token)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException {
			runUpdateRemoteData(this, client);
			return null;
		}
	}
	
	private class UpdateRemoteDataListener extends
			R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(activity);
		}
		
		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			// Casts back to the posted job to hand its date, animate flag and loaded data to
			// onDataLoaded.
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}
}
