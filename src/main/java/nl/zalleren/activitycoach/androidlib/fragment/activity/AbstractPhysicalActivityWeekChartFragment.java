/*
 * Shows a week chart of physical activity running Monday to Sunday, with buttons to step a week
 * back or forward. The fragment arguments carry the container id and any date in the week as a
 * yyyy-MM-dd string. onCreateViewPostInit moves that date to its Monday, and navigation steps by
 * seven days, so currentWeek always holds a Monday. onStartPostInit creates the chart view
 * controller and loads the week through gotoWeek, which updates the range label and the next
 * button before requesting data. While the fragment is resumed, a local broadcast for a completed
 * database read sync reloads the week without animation.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
 * A fragment that shows a week chart of physical activity data.
 */
public abstract class AbstractPhysicalActivityWeekChartFragment
		extends ActivityCoachFragment {
	/**
	 * Argument keys; the constructor writes them and onCreateViewPostInit reads them back.
	 */
	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	private static final String ARG_WEEK = "week";

	private TextView currWeekView;
	private View nextWeekBtn;
	private int fragmentContainerId;
	private AbstractPhysicalActivityWeekChartViewController chartViewController;
	/**
	 * The Monday of the week being shown.
	 */
	private LocalDate currentWeek;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Cleared on the first resume so that only the first load after creation animates.
	 */
	private boolean firstResume = true;

	protected abstract AbstractPhysicalActivityWeekChartViewController
			createChartViewController(
					AbstractPhysicalActivityWeekChartViewController
							.OnLoadDataListener listener);

	protected abstract void createFragmentView(ScaledFrameLayout parent);

	protected abstract ScaledTextView getCurrentWeekTextView();

	protected abstract View getPreviousWeekButton();

	protected abstract View getNextWeekButton();

	protected abstract ChartView getChartView();

	/**
	 * Passed to the controller as its load listener, with one value per day in days and goals.
	 */
	protected abstract boolean showSamples(LocalDate date, int[] days,
			int[] goals, boolean animate);

	/**
	 * Default constructor.
	 */
	public AbstractPhysicalActivityWeekChartFragment() {
	}

	/**
	 * Constructor.
	 *
	 * @param fragmentContainerId the fragment container ID
	 * @param week a date in the week to display physical activity data for
	 */
	public AbstractPhysicalActivityWeekChartFragment(int fragmentContainerId, LocalDate week) {
		super();
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		// Any day of the week may be stored here, because it is moved to that week's Monday when
		// it is read back.
		args.putString(ARG_WEEK, week.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	protected void onCreateViewPostInit(LayoutInflater inflater,
			ScaledFrameLayout contentView,
			Bundle savedInstanceState) {
		// Without a visible project, no views are looked up, and the start and resume steps return
		// early on the same check.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		createFragmentView(contentView);

		getPreviousWeekButton().setOnClickListener(v -> onPrevWeekClick());
		currWeekView = getCurrentWeekTextView();
		nextWeekBtn = getNextWeekButton();
		nextWeekBtn.setOnClickListener(v -> onNextWeekClick());

		Bundle args = getArguments();
		// Without arguments, the container id falls back to 0 and the week to the current one.
		if (args == null) args = new Bundle();
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);
		if (args.containsKey(ARG_WEEK)) {
			currentWeek = DateTimeFormat.forPattern(
					"yyyy-MM-dd").parseLocalDate(args.getString(ARG_WEEK));
		} else {
			currentWeek = new LocalDate();
		}
		// Joda numbers Monday as 1, so a Thursday (day 4) minus 3 days gives that week's Monday.
		currentWeek = currentWeek.minusDays(currentWeek.getDayOfWeek()-1);
	}

	/**
	 * @return the fragment container id
	 */
	protected int getFragmentContainerId() {
		return fragmentContainerId;
	}

	/**
	 * @return the current week
	 */
	protected LocalDate getCurrentWeek() {
		return currentWeek;
	}

	@Override
	protected void onStartPostInit() {
		super.onStartPostInit();
		if (!ScreenManager.isProjectMainFragmentVisible(
				(MainActivity)getActivity())) return;

		// The method reference adapts showSamples to the controller's OnLoadDataListener.
		chartViewController = createChartViewController(this::showSamples);
		gotoWeek(currentWeek);

		// Refresh the week view and next button when the current date changes
		addOnDateChangedListener(lastSeenDate ->
				setCurrentWeek(currentWeek, lastSeenDate));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		// The field is read before it is cleared, so only the first resume requests an animated
		// load.
		boolean firstResume = this.firstResume;
		this.firstResume = false;
		LocalDate today = new LocalDate();
		setCurrentWeek(currentWeek, today);

		// A completed database read sync reloads the week without animation, taking a fresh today
		// as the last seen day.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chartViewController.updateData(currentWeek, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager manager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter intentFilter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		manager.registerReceiver(broadcastReceiver, intentFilter);

		chartViewController.updateData(currentWeek, today, firstResume);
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

	private void setCurrentWeek(LocalDate date, LocalDate today) {
		currentWeek = date;
		Context context = getContext();
		I18nDateFormatter dayFormatter =
				new I18nDateFormatter(context, "d");
		I18nDateFormatter dateFormatter =
				new I18nDateFormatter(context, "d MMM yyyy");
		// Joins the Monday's day number and the Sunday's full date with an en dash; when the week
		// spans two months, the first part shows no month.
		String dateStr =
				dayFormatter.format(currentWeek) + " \u2013 " +
						dateFormatter.format(currentWeek.plusDays(6));
		currWeekView.setText(dateStr);
		currWeekView.invalidate();
		// The next button is shown only for weeks that start before the Monday of today's week, so
		// the current week hides it.
		LocalDate dateWeekStart = today.minusDays(today.getDayOfWeek()-1);
		if (currentWeek.isBefore(dateWeekStart)) {
			nextWeekBtn.setVisibility(View.VISIBLE);
		} else {
			nextWeekBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevWeekClick() {
		postClickHandler(() -> {
			// Seven-day steps keep currentWeek on a Monday.
			gotoWeek(currentWeek.minusDays(7));
		});
	}

	private void onNextWeekClick() {
		postClickHandler(() -> {
			gotoWeek(currentWeek.plusDays(7));
		});
	}

	/**
	 * Every navigation, including the initial one from onStartPostInit, reloads with animation.
	 */
	private void gotoWeek(LocalDate date) {
		LocalDate today = new LocalDate();
		setCurrentWeek(date, today);
		chartViewController.updateData(currentWeek, today, true);
	}
}
