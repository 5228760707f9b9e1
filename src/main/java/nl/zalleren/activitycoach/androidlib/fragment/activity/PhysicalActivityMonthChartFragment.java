/*
 * Shows a month of daily step totals with previous and next navigation, a goal-progress circle and
 * a total line, and can switch to day or week charts. onCreateView binds the views and reads the
 * month from the arguments, set to its first day, and onActivityCreated creates the chart
 * controller and loads that month. onResume refreshes the labels and registers a local receiver
 * that reloads data when a database sync completes; onPause unregisters it. The controller hands
 * data back through showSamples, which drops results for a month no longer shown. If the project
 * main fragment is not visible, view setup is skipped and currentMonth stays null, which
 * onActivityCreated checks.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.view.GoalCircleView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledSelectionBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PhysicalActivityMonthChartFragment extends ActivityCoachFragment {
	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	private static final String ARG_MONTH = "month";
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	private int fragmentContainerId;

	private TextView currMonthView;
	private View nextMonthBtn;
	private View goalPanel;
	private GoalCircleView goalCircle;
	private TextView goalCurrentView;
	private TextView goalTotalView;
	private TextView chartTotalView;
	private ChartView chartView;

	private LocalDate currentMonth;
	private PhysicalActivityMonthChartViewController chartViewController;

	private BroadcastReceiver broadcastReceiver = null;

	/**
	 * Only the first resume animates the chart; later resumes redraw it in place.
	 */
	private boolean firstResume = true;

	/**
	 * Android re-creates fragments through the no-argument constructor and restores their
	 * arguments bundle, so state is passed through arguments, not fields.
	 */
	public PhysicalActivityMonthChartFragment() {
	}

	/**
	 * Sets the fragment container ID and the month to display.
	 *
	 * @param fragmentContainerId the fragment container ID to use
	 * @param month the first day of the month to display
	 */
	public PhysicalActivityMonthChartFragment(int fragmentContainerId,
			LocalDate month) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		// Stored as a yyyy-MM-dd string and parsed back with the same pattern in onCreateView.
		args.putString(ARG_MONTH, month.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_physical_activity_month_chart, container,
				false);

		Context context = getContext();
		// Only set up the view when the project main fragment is visible
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return view;

		View prevMonthBtn = view.findViewById(R.id.prev_month);
		prevMonthBtn.setOnClickListener(clickView -> onPrevMonthClick());
		currMonthView = view.findViewById(R.id.current_month);
		nextMonthBtn = view.findViewById(R.id.next_month);
		nextMonthBtn.setOnClickListener(clickView -> onNextMonthClick());

		goalPanel = view.findViewById(R.id.goal_panel);
		goalCircle = view.findViewById(R.id.goal_circle);
		TextView goalLabel = view.findViewById(R.id.goal_steps_label);
		String label = I18n.ts(context, "steps");
		// Capitalizes the first letter of the translation; this needs a non-empty string, because
		// substring(0, 1) throws on an empty one.
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		goalLabel.setText(label);
		goalCurrentView = view.findViewById(R.id.goal_steps_current);
		TextView goalDivider = view.findViewById(R.id.goal_steps_divider);
		goalDivider.setText("/");
		goalTotalView = view.findViewById(R.id.goal_steps_total);

		ScaledSelectionBar periodSelectionBar =
				view.findViewById(R.id.granularity_bar);
		periodSelectionBar.addItem(GRANULARITY_DAY,
				I18n.ts(context, "daily"));
		periodSelectionBar.addItem(GRANULARITY_WEEK,
				I18n.ts(context, "weekly"));
		periodSelectionBar.addItem(GRANULARITY_MONTH,
				I18n.ts(context, "monthly"));
		// Month is preselected to match this fragment; onGranularitySelect ignores month
		// selections.
		periodSelectionBar.setSelectedItem(GRANULARITY_MONTH);
		periodSelectionBar.setOnSelectItemListener(this::onGranularitySelect);

		chartView = view.findViewById(R.id.chart);
		chartTotalView = view.findViewById(R.id.chart_total);

		Bundle arguments = getArguments();
		fragmentContainerId = arguments.getInt(ARG_FRAGMENT_CONTAINER_ID);
		// Without a month argument the current date is used; either way currentMonth is then moved
		// to day 1, so day 17 becomes day 1.
		if (arguments.containsKey(ARG_MONTH)) {
			String monthStr = arguments.getString(ARG_MONTH);
			currentMonth = DateTimeFormat.forPattern("yyyy-MM-dd")
					.parseLocalDate(monthStr);
		} else {
			currentMonth = new LocalDate();
		}
		currentMonth = currentMonth.withDayOfMonth(1);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The view was not set up when the project main fragment was not visible
		if (currentMonth == null)
			return;

		MainActivity activity = (MainActivity)getActivity();
		chartViewController = new PhysicalActivityMonthChartViewController(
				activity, this, chartView, this::showSamples);

		gotoMonth(currentMonth);

		// When the date changes, only the label and next-button visibility are recomputed against
		// the new day; the shown month stays the same.
		addOnDateChangedListener(firstDay ->
				setCurrentMonth(currentMonth, firstDay));
	}

	@Override
	public void onResume() {
		super.onResume();

		Context context = getContext();
		// Only start when the project main fragment is visible
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return;

		// The flag is read and cleared up front, so only the first resume passes true as the
		// animate flag.
		boolean firstResume = this.firstResume;
		this.firstResume = false;

		LocalDate currentDate = new LocalDate();
		setCurrentMonth(currentMonth, currentDate);

		// On a sync-complete broadcast the same month is reloaded with a fresh current date and
		// without animation.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chartViewController.updateData(currentMonth, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager manager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		manager.registerReceiver(broadcastReceiver, filter);

		chartViewController.updateData(currentMonth, currentDate, firstResume);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The null check covers resumes that returned early without registering; clearing the
		// field prevents a second unregister.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment fragment = activity.getMainFragment();
		BaseHomeFragment homeFragment = fragment.findFragmentForClass(
				BaseHomeFragment.class);
		homeFragment.onCloseWidget();
		return false;
	}

	private void setCurrentMonth(LocalDate currentMonth, LocalDate firstDay) {
		this.currentMonth = currentMonth;
		Context context = getContext();
		I18nDateFormatter currMonthFormatter = new I18nDateFormatter(context,
				"MMMM yyyy");
		currMonthView.setText(currMonthFormatter.format(this.currentMonth));
		currMonthView.invalidate();

		// The next button shows only while the displayed month is before the month containing
		// firstDay, so navigation cannot go past the current month.
		LocalDate firstDayThisMonth = firstDay.withDayOfMonth(1);
		if (this.currentMonth.isBefore(firstDayThisMonth))
			nextMonthBtn.setVisibility(View.VISIBLE);
		else
			nextMonthBtn.setVisibility(View.GONE);
	}

	private void onPrevMonthClick() {
		postClickHandler(() -> {
			// currentMonth is always a first day, so stepping by a month keeps it on day 1.
			LocalDate month = currentMonth.minusMonths(1);
			gotoMonth(month);
		});
	}

	private void onNextMonthClick() {
		postClickHandler(() -> {
			LocalDate month = currentMonth.plusMonths(1);
			gotoMonth(month);
		});
	}

	private void onGranularitySelect(ScaledSelectionBar selectionBar,
			String item, boolean selected) {
		// Selection events are ignored until the fragment is resumed.
		if (!isResumed()) return;

		// Deselections and the month item do nothing; only selecting day or week navigates.
		if (!item.equals(GRANULARITY_MONTH) && selected) {
			LocalDate currentDay = new LocalDate();
			// Joda's getDayOfWeek runs from 1 for Monday to 7 for Sunday, so subtracting (day - 1)
			// gives the Monday of this week; a Thursday (4) moves back 3 days.
			LocalDate currentWeek = currentDay.minusDays(
					currentDay.getDayOfWeek() - 1);
			LocalDate currentMonth = currentDay.withDayOfMonth(1);
			if (item.equals(GRANULARITY_DAY)) {
				// In the current month the day chart opens on today; in any other month it opens
				// on that month's first day.
				if (!this.currentMonth.isEqual(currentMonth))
					currentDay = this.currentMonth;
				openDayChartFragment(currentDay);
			} else {
				// For another month, the week chart opens on the Monday of the week containing
				// that month's first day, which may fall in the previous month.
				if (!this.currentMonth.isEqual(currentMonth))
					currentWeek = this.currentMonth.minusDays(
							this.currentMonth.getDayOfWeek() - 1);
				openWeekChartFragment(currentWeek);
			}
		}
	}

	/**
	 * Opens a new day chart fragment on top of the current chart fragment.
	 *
	 * @param currentDay the current day to navigate to
	 */
	protected void openDayChartFragment(LocalDate currentDay) {
		PhysicalActivityDayChartFragment fragment =
				new PhysicalActivityDayChartFragment(fragmentContainerId,
						currentDay);
		openGranularityFragment(fragment);
	}

	/**
	 * Opens a new week chart fragment on top of the current chart fragment.
	 *
	 * @param firstDayOfWeek the first day of the week to navigate to
	 */
	protected void openWeekChartFragment(LocalDate firstDayOfWeek) {
		PhysicalActivityWeekChartFragment fragment =
				new PhysicalActivityWeekChartFragment(fragmentContainerId,
						firstDayOfWeek);
		openGranularityFragment(fragment);
	}

	private void openGranularityFragment(ActivityCoachFragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		Class mainClazz = ScreenManager.getMainFragmentForState(activity);

		// Removes the main fragment's child fragments other than the state's main class and the
		// home fragment, then adds the new chart on a back stack entry named "home".
		removeChildFragments(mainFragment, true, childFragment ->
				childFragment.getClass() != mainClazz &&
						!(childFragment instanceof BaseHomeFragment));
		FragmentManager fragmentManager = mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack("home");
		transaction.add(fragmentContainerId, fragment);
		transaction.commit();
	}

	private void gotoMonth(LocalDate month) {
		LocalDate currentDay = new LocalDate();
		setCurrentMonth(month, currentDay);
		// Explicit navigation always animates the chart.
		chartViewController.updateData(currentMonth, currentDay, true);
	}

	private boolean showSamples(LocalDate month, int[] steps, int[] goals,
			boolean animate) {
		// Data that arrives after the user has moved to another month is dropped, and false is
		// returned.
		if (!month.isEqual(currentMonth))
			return false;
		int goalsReached = 0;
		int totalSteps = 0;
		// steps and goals are parallel per-day arrays, so goals must be at least as long as steps;
		// a day counts as reached when steps equal or exceed its goal.
		for (int i=0; i<steps.length; i++) {
			int daySteps = steps[i];
			int goal = goals[i];
			if (daySteps >= goal) {
				goalsReached++;
			}
			totalSteps += daySteps;
		}
		Context context = getContext();

		goalPanel.setVisibility(View.VISIBLE);
		goalCurrentView.setText(Integer.toString(goalsReached));
		goalCurrentView.invalidate();
		String totalGoalsStr = I18n.ts(context, "week_total_day_goals");
		// Every "7" in the translated week text is replaced with the number of days, so a 31-day
		// array turns each 7 into 31.
		totalGoalsStr = totalGoalsStr.replaceAll("7",
				Integer.toString(steps.length));
		goalTotalView.setText(totalGoalsStr);
		goalTotalView.invalidate();

		// The fraction of days that reached their goal, for example 12 of 30 gives 0.4.
		float progress = (float)goalsReached / steps.length;
		goalCircle.setGoalProgress(progress);
		if (animate)
			goalCircle.startAnimation();
		else
			goalCircle.stopAnimation();

		// count_steps is used as a format string whose placeholder receives the formatted month
		// total.
		String totalStr = String.format(
				I18n.ts(context, "total").toUpperCase() + ": " +
				I18n.ts(context, "count_steps"),
				PhysicalActivityUtils.formatSteps(totalSteps));
		chartTotalView.setText(totalStr);
		chartTotalView.invalidate();

		return true;
	}
}
