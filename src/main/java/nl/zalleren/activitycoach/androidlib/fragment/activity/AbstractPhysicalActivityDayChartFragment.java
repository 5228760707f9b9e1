/*
 * Shows one day's physical activity chart, with buttons to step to the previous or next day. The
 * container id and the date travel in the fragment arguments, with the date as a yyyy-MM-dd string
 * that is parsed back when the view is built. The view must be built before onStartPostInit runs,
 * because that method creates the chart view controller and loads the date into the views found
 * there. Every date change goes through gotoDate, which refreshes the label and the next button
 * and then asks the controller for data. The controller hands the loaded values back through
 * showSamples.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * A fragment that shows a day chart of physical activity data.
 */
public abstract class AbstractPhysicalActivityDayChartFragment extends ActivityCoachFragment {
	/**
	 * Argument keys; the constructor writes them and onCreateViewPostInit reads them back.
	 */
	private static final String ARG_FRAGMENT_CONTAINER_ID = "fragmentContainerId";
	private static final String ARG_DATE = "date";

	private ScaledTextView currDateView;
	private View nextDateBtn;
	private int fragmentContainerId;
	private AbstractPhysicalActivityDayChartViewController chartViewController;
	/**
	 * The day being shown; it is changed only through setCurrentDate.
	 */
	private LocalDate currentDate;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Cleared on the first resume so that only the first load after creation animates the chart.
	 */
	private boolean firstResume = true;

	protected abstract AbstractPhysicalActivityDayChartViewController
			createChartViewController(
					AbstractPhysicalActivityDayChartViewController
							.OnLoadDataListener listener);

	protected abstract void createFragmentView(ScaledFrameLayout parent);

	protected abstract ScaledTextView getCurrentDateTextView();

	protected abstract View getPreviousDateButton();

	protected abstract View getNextDateButton();

	protected abstract ChartView getChartView();

	/**
	 * Passed to the controller as its load listener; returning true lets the controller redraw the
	 * chart with hourSteps.
	 */
	protected abstract boolean showSamples(LocalDate date, int daySteps,
			int[] hourSteps, int goal, boolean animate);

	/**
	 * Default constructor.
	 */
	public AbstractPhysicalActivityDayChartFragment() {
	}

	/**
	 * Constructor.
	 *
	 * @param fragmentContainerId the fragment container ID
	 * @param date the date to display physical activity data for
	 */
	public AbstractPhysicalActivityDayChartFragment(int fragmentContainerId,
			LocalDate date) {
		super();
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		// This pattern must match the one used to parse the date in onCreateViewPostInit.
		args.putString(ARG_DATE, date.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	public void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout contentView,
			Bundle savedInstanceState) {
		// Without a visible project, no views are looked up, and the start and resume steps return
		// early on the same check.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		createFragmentView(contentView);

		getPreviousDateButton().setOnClickListener(v -> onPrevDateClick());
		currDateView = getCurrentDateTextView();
		nextDateBtn = getNextDateButton();
		nextDateBtn.setOnClickListener(v -> onNextDateClick());

		Bundle args = getArguments();
		// A fragment built with the default constructor has no arguments, so the container id
		// falls back to 0 and the date to today.
		if (args == null) args = new Bundle();
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);
		if (args.containsKey(ARG_DATE)) {
			currentDate = DateTimeFormat.forPattern(
					"yyyy-MM-dd").parseLocalDate(args.getString(ARG_DATE));
		} else {
			currentDate = new LocalDate();
		}
	}

	/**
	 * @return the fragment container id
	 */
	protected int getFragmentContainerId() {
		return fragmentContainerId;
	}

	/**
	 * @return the current date
	 */
	protected LocalDate getCurrentDate() {
		return currentDate;
	}

	@Override
	public void onStartPostInit() {
		super.onStartPostInit();
		if (!ScreenManager.isProjectMainFragmentVisible(
				(MainActivity)getActivity())) return;

		// The method reference adapts showSamples to the controller's OnLoadDataListener.
		chartViewController = createChartViewController(this::showSamples);
		gotoDate(currentDate);

		// Refresh the date view and next button when the current date changes
		addOnDateChangedListener(lastSeenDate ->
				setCurrentDate(currentDate, lastSeenDate));
	}

	@Override
	public void onResumePostInit() {
		super.onResumePostInit();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		// The field is read before it is cleared, so the first resume loads with animation and
		// later resumes do not.
		boolean firstResume = this.firstResume;
		this.firstResume = false;
		LocalDate today = new LocalDate();
		setCurrentDate(currentDate, today);

		// A completed database read sync reloads the shown day without animation, taking a fresh
		// today as the last seen day.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chartViewController.updateData(currentDate, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager manager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		manager.registerReceiver(broadcastReceiver, intentFilter);

		chartViewController.updateData(currentDate, today, firstResume);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is null if onResume returned early; resetting it stops a second pause from
		// unregistering twice.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		BaseHomeFragment fragment =
				activity.getMainFragment().findFragmentForClass(
						BaseHomeFragment.class);
		fragment.onCloseWidget();
		return false;
	}

	private void setCurrentDate(LocalDate date, LocalDate today) {
		currentDate = date;
		Context context = getContext();
		I18nDateFormatter dateFormatter =
				new I18nDateFormatter(context, "EEE, d MMM yyyy");
		String dateStr = dateFormatter.format(currentDate);
		currDateView.setText(dateStr);
		currDateView.invalidate();
		// The next button is shown only for days strictly before today, so navigation cannot go
		// past today.
		if (currentDate.isBefore(today)) {
			nextDateBtn.setVisibility(View.VISIBLE);
		} else {
			nextDateBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevDateClick() {
		postClickHandler(() -> {
			gotoDate(currentDate.minusDays(1));
		});
	}

	private void onNextDateClick() {
		postClickHandler(() -> {
			gotoDate(currentDate.plusDays(1));
		});
	}

	/**
	 * Every navigation, including the initial one from onStartPostInit, reloads with animation.
	 */
	private void gotoDate(LocalDate date) {
		LocalDate today = new LocalDate();
		setCurrentDate(date, today);
		chartViewController.updateData(currentDate, today, true);
	}
}
