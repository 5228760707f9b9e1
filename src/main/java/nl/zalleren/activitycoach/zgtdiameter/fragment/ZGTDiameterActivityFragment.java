/*
 * Shows one day's activity on the project's main screen: minutes per entered activity category
 * from the activity log, and, when a Fitbit sensor is linked and the steps setting is on, a step
 * chart with a total label. onCreateView binds the views and click handlers. onActivityCreated
 * reads project and user from AppState and builds the chart controller, which postLoadData later
 * uses. onResume registers a database listener and a local broadcast receiver, and onPause removes
 * them. Resume, date changes, table changes and sensor broadcasts all lead to postLoadData, which
 * sets section visibility, refreshes the chart and posts a background job whose rows are summed
 * per category into the entered-activity views.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityDayChartViewController;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityUtils;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterViewUtils;
import nl.zalleren.activitycoach.zgtdiameter.view.ZGTDiameterEnteredActivityView;
import nl.zalleren.activitycoach.zgtdiameter.view.ZGTDiameterNotificationView;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class ZGTDiameterActivityFragment extends ActivityCoachFragment {
	/**
	 * Runs on the looper of the thread that created the fragment; onDatabaseEvent posts to it so
	 * the table-change reload runs on that thread rather than on the one delivering the event.
	 */
	private Handler handler = new Handler();

	/**
	 * Set only in onActivityCreated, and only when the project main fragment is visible; each
	 * LoadActivityLogDataJob copies project and user when it is constructed.
	 */
	private String project;
	private String user;
	/**
	 * Date shown in the header; showSamples ignores chart results for any other day, and
	 * onActivityChartClick opens the day chart for it.
	 */
	private LocalDate currentDate;
	/**
	 * Both are non-null only between a registering onResume and the next onPause.
	 */
	private DatabaseListener dbListener = null;
	private BroadcastReceiver broadcastReceiver = null;

	private TextView currDateView;
	private ZGTDiameterNotificationView linkFitbitTextView;
	private PhysicalActivityDayChartViewController chartViewController;
	/**
	 * Keys are the activity names matched against ActivityLog.getActivityName() and the suffix of
	 * each label's translation key; insertion order is cycling, swimming, other.
	 */
	private Map<String,ZGTDiameterEnteredActivityView> activityViews =
			new LinkedHashMap<>();
	private View chartHeader;
	private View chartPanel;
	private ChartView chartView;
	private TextView chartTotalView;

	/**
	 * This is cleared during the first call to onResume(). It's used to check
	 * whether we should force reload the chart data.
	 */
	private boolean firstResume = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_zgtdiameter_activity,
				container, false);
		Context context = getContext();

		((TextView)rootView.findViewById(R.id.entered_header)).setText(
				I18n.t(context, "project_zgtdiameter_entered_activities"));
		((TextView)rootView.findViewById(R.id.measured_header)).setText(
				I18n.t(context, "project_zgtdiameter_measured_activity"));

		// Drops views from an earlier view hierarchy in case onCreateView runs again for this
		// instance.
		activityViews.clear();
		activityViews.put("cycling", (ZGTDiameterEnteredActivityView)
				rootView.findViewById(R.id.activity_cycling));
		activityViews.put("swimming", (ZGTDiameterEnteredActivityView)
				rootView.findViewById(R.id.activity_swimming));
		activityViews.put("other", (ZGTDiameterEnteredActivityView)
				rootView.findViewById(R.id.activity_other));
		for (String activityName : activityViews.keySet()) {
			ZGTDiameterEnteredActivityView activityView =
					activityViews.get(activityName);
			// For example, the key "swimming" reads the label
			// "project_zgtdiameter_activity_swimming".
			activityView.setActivity(I18n.t(context, "project_zgtdiameter_activity_" +
					activityName));
			// Every category opens the same logbook rather than a per-activity screen.
			activityView.setOnClickListener((v) -> onEnteredActivityClick());
		}

		chartHeader = rootView.findViewById(R.id.measured_header_bar);
		chartPanel = rootView.findViewById(R.id.activity_chart_panel);
		chartPanel.setOnClickListener((v) -> onActivityChartClick());
		chartView = rootView.findViewById(R.id.activity_chart);
		chartTotalView = rootView.findViewById(R.id.activity_chart_total);
		linkFitbitTextView = rootView.findViewById(R.id.link_fitbit_text);
		linkFitbitTextView.setText(I18n.t(context,
				"project_zgtdiameter_action_fitbit_link"));
		linkFitbitTextView.setOnClickListener((v) -> onLinkFitbitClick());

		currDateView = rootView.findViewById(R.id.current_date);
		currentDate = new LocalDate();
		// This listener only updates the field and the header label; reloading data for the new
		// date is a second listener added in onActivityCreated.
		addOnDateChangedListener((date) -> setCurrentDate(currentDate, date));

		rootView.findViewById(R.id.add_button).setOnClickListener(
				(v) -> onAddActivityClick());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onResume and onDateChanged make the same check, so when it fails project, user and
		// chartViewController stay null and this fragment does not load data.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();

		MainActivity activity = (MainActivity)getActivity();
		chartViewController = new PhysicalActivityDayChartViewController(activity,
				this, chartView, this::showSamples);
		chartViewController.setPrefTickCount(4);

		addOnDateChangedListener(this::onDateChanged);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		// The value is captured before the field is cleared, so only the first resume passes
		// forceReload = true to the chart; later resumes pass false.
		boolean firstResume = this.firstResume;
		if (this.firstResume) this.firstResume = false;

		// Resyncs to today on every resume, so a screen resumed after midnight shows the new day
		// rather than the date it was created on.
		LocalDate currentDate = new LocalDate();
		setCurrentDate(this.currentDate, currentDate);

		// The same key and listener instance must be passed to removeDatabaseListener in onPause.
		dbListener = this::onDatabaseEvent;
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);

		// A new receiver is made per resume; both actions reload today's data.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onSensorDataEvent();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
		filter.addAction("nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(broadcastReceiver, filter);

		postLoadData(new LocalDate(), firstResume);
	}

	@Override
	public void onPause() {
		// The null checks skip removal when onResume returned early and registered nothing, and
		// the reset to null keeps a repeated pause from unregistering twice.
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener(
					"r2d2samples", dbListener);
			dbListener = null;
		}
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		super.onPause();
	}

	/**
	 * The field is set before the label is drawn, so showSamples and onActivityChartClick see the
	 * new date; oldDate is not read.
	 */
	private void setCurrentDate(LocalDate oldDate, LocalDate newDate) {
		currentDate = newDate;
		ZGTDiameterViewUtils.showCurrentDate(getContext(), newDate, newDate,
				currDateView);
	}

	/**
	 * Called when the "add activity" button selected.
	 */
	private void onAddActivityClick() {
		// Adding an activity is delegated to the enclosing main fragment, found through
		// MainActivity.
		ZGTDiameterMainFragment parentFragment = ((MainActivity)getActivity())
				.getMainFragment()
				.findFragmentForClass(ZGTDiameterMainFragment.class);
		parentFragment.onAddActivityClick();
	}

	/**
	 * Called when an entered activity is selected.
	 */
	private void onEnteredActivityClick() {
		postClickHandler(this::performEnteredActivityClick);
	}

	private void performEnteredActivityClick() {
		// Replaces this screen in the shared container and adds the change to the back stack, so
		// back returns to this fragment.
		FragmentManager childMgr = ((MainActivity)getActivity())
				.getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = childMgr.beginTransaction();
		transaction.replace(R.id.zgtdiameter_activity_fragment_container,
				new ZGTDiameterLogbookFragment());
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Called when the measured activity chart is clicked.
	 */
	private void onActivityChartClick() {
		// Unlike the other handlers, this runs directly instead of through postClickHandler, and
		// opens the day chart for the date currently shown.
		FragmentManager childMgr = ((MainActivity)getActivity())
				.getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction = childMgr.beginTransaction();
		transaction.replace(R.id.zgtdiameter_activity_fragment_container,
				new ZGTDiameterActivityDayChartFragment(currentDate));
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Called when the "connect fitbit" text is clicked.
	 */
	private void onLinkFitbitClick() {
		postClickHandler(this::performLinkFitbitClick);
	}

	private void performLinkFitbitClick() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getScreenManager().openSettings();
	}

	private void onDateChanged(LocalDate date) {
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		postLoadData(date, false);
	}

	private void onDatabaseEvent(DatabaseEvent event) {
		// The listener sees every table registered under "r2d2samples"; only the activity log and
		// the settings table matter, the latter because the steps-visibility setting decides
		// whether the chart is shown.
		if (event.getTable().equals("activity_log") ||
				event.getTable().equals("zgtdiameter_settings")) {
			handler.post(this::onActivityLogTableEvent);
		}
	}

	/**
	 * Called when a table change event occurs in the activity log table or
	 * the settings table.
	 */
	private void onActivityLogTableEvent() {
		// The fragment may have paused between the post and this run; its views are not reloaded
		// then.
		if (!isResumed()) return;
		postLoadData(new LocalDate(), false);
	}

	private void onSensorDataEvent() {
		// Reloads for today rather than currentDate, as do the resume and table-change paths.
		postLoadData(new LocalDate(), false);
	}

	/**
	 * Needs the views from onCreateView and chartViewController from onActivityCreated. With no
	 * Fitbit linked, the header and link prompt show and the chart hides; with Fitbit linked and
	 * the setting off, the whole measured section hides; otherwise the chart shows and is
	 * refreshed. A null ZGTDiameterState counts as the setting being off. The activity log job is
	 * posted in every case.
	 */
	private void postLoadData(LocalDate date, boolean forceReload) {
		ZGTDiameterState state = ZGTDiameterState.getInstance();
		boolean showStepsCalories;
		if (state != null) {
			showStepsCalories = state.getSettings().getSettingsObj()
					.isStepsCaloriesVisible();
		} else {
			showStepsCalories = false;
		}

		AppState appState = AppState.getInstance();
		if (appState.findLinkedSensor(SensorProduct.FITBIT) == null) {
			chartHeader.setVisibility(View.VISIBLE);
			chartPanel.setVisibility(View.GONE);
			linkFitbitTextView.setVisibility(View.VISIBLE);
		} else {
			if (!showStepsCalories) {
				chartHeader.setVisibility(View.GONE);
				chartPanel.setVisibility(View.GONE);
				linkFitbitTextView.setVisibility(View.GONE);
			} else {
				chartHeader.setVisibility(View.VISIBLE);
				chartPanel.setVisibility(View.VISIBLE);
				linkFitbitTextView.setVisibility(View.GONE);
				chartViewController.updateData(date, date, forceReload);
			}
		}

		postDatabaseJob(new LoadActivityLogDataJob(date),
				new LoadActivityLogDataListener());
	}

	private void loadActivityLogData(DatabaseConnection conn,
			LoadActivityLogDataJob job) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);

		// The window is half-open: for a date D it covers D at 00:00:00.000 up to but excluding
		// D+1 at 00:00:00.000. The bounds are fixed-width ISO strings, whose text order matches
		// time order.
		LocalDateTime fromDate = job.date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime toDate = fromDate.plusDays(1);

		DatabaseCriteria dbCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						fromDate.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						toDate.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))
		);
		DatabaseSort[] dbSorts = {
				new DatabaseSort("localTime", true)
		};
		// Rows are stored on the job so the listener's onSuccess can read them after the
		// background run.
		job.activityLogs = db.select(new ActivityLogTable(), dbCriteria, 0,
				dbSorts);
	}

	private void onLoadActivityLogData(LoadActivityLogDataJob job) {
		// Each log's duration is divided by 60 with integer division before summing, so truncation
		// is per entry: two logs of 90 give 1 + 1 = 2, not 3.
		Map<String,Integer> activityMinutes = new HashMap<>();
		for (ActivityLog activityLog : job.activityLogs) {
			Integer currentValue = activityMinutes.get(activityLog.getActivityName());
			if (currentValue == null) currentValue = 0;
			int duration = activityLog.getDuration() / 60;
			activityMinutes.put(activityLog.getActivityName(),
					currentValue + duration);
		}

		// Names outside the three keys are ignored, and a category with no logs is set to 0 so
		// stale minutes from an earlier load are cleared.
		for (String activityName : activityViews.keySet()) {
			Integer minutes = activityMinutes.get(activityName);
			if (minutes == null) minutes = 0;
			activityViews.get(activityName).setMinutes(minutes);
		}
	}

	private boolean showSamples(LocalDate day, int totalSteps, int[] samples,
			int gapTime, boolean gapInitialIncluded) {
		// A result for another day, such as one arriving after the date changed, is rejected by
		// returning false.
		if (!day.isEqual(currentDate)) return false;

		Context context = getContext();
		// The translated count_steps string is used as a format pattern that receives the
		// formatted total after an upper-cased "total: " prefix.
		String totalLabel = I18n.ts(context, "total").toUpperCase();
		totalLabel += ": " + I18n.ts(context, "count_steps");
		String totalStr = String.format(totalLabel,
				PhysicalActivityUtils.formatSteps(totalSteps));
		chartTotalView.setText(totalStr);
		chartTotalView.invalidate();
		return true;
	}

	private void showUnexpectedError() {
		MainActivity activity = (MainActivity)getActivity();
		ToastManager.showToast(activity,
				I18n.t(activity, "unexpected_error"), ToastManager.LENGTH_SHORT);
	}

	/**
	 * Carries the requested date in and the selected logs out; the job returns null because its
	 * result lives in these fields.
	 */
	private class LoadActivityLogDataJob extends DatabaseJob<Object> {
		private LocalDate date;
		private List<ActivityLog> activityLogs;

		public LoadActivityLogDataJob(LocalDate date) {
			super(ZGTDiameterActivityFragment.this.project,
					ZGTDiameterActivityFragment.this.user);
			this.date = date;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String user) throws DatabaseException {
			loadActivityLogData(conn, this);
			return null;
		}
	}

	/**
	 * Success casts the job back to read its logs; IO and database failures show a short error
	 * toast; a cancelled job changes nothing, so the views keep their previous minutes.
	 */
	private class LoadActivityLogDataListener implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onLoadActivityLogData((LoadActivityLogDataJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job, DatabaseException e) {
			showUnexpectedError();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
		}
	}
}
