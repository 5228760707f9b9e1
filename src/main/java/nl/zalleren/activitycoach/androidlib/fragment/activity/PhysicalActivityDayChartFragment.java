/*
 * Day view of physical activity: it builds a layout with date navigation, a goal circle, a step
 * chart and a daily/weekly/monthly selection bar. It exposes those views to its abstract base
 * through getters. createChartViewController supplies a day controller bound to chartView.
 * showSamples fills the goal panel and total text, but only when the loaded date still matches the
 * current date. Choosing weekly or monthly removes the chart fragments from the main fragment and
 * adds a week or month fragment in the same container, recorded on the back stack.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.MainFragment;
import nl.zalleren.activitycoach.androidlib.fragment.home.BaseHomeFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.view.GoalCircleView;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledFrameLayout;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledSelectionBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledTextView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;

/**
 * A fragment which shows total steps for a single day along with a daily goal
 * and a chart for steps during the day.
 */
public class PhysicalActivityDayChartFragment
		extends AbstractPhysicalActivityDayChartFragment {
	/**
	 * Item keys for the granularity bar, compared against in onGranularitySelect.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	private View prevDateBtn;
	private ScaledTextView currDateView;
	private View nextDateBtn;
	private View goalPanel;
	private GoalCircleView goalCircle;
	private ScaledTextView goalCurrentView;
	private ScaledTextView goalTotalView;
	private ChartView chartView;
	private ScaledTextView chartTotalView;

	public PhysicalActivityDayChartFragment() {}

	public PhysicalActivityDayChartFragment(int fragmentContainerId,
											LocalDate date) {
		super(fragmentContainerId, date);
	}

	@Override
	protected void createFragmentView(ScaledFrameLayout scaledLayout) {
		Context context = getContext();
		// Only build the view if the project main fragment is visible
		if (!ScreenManager.isProjectMainFragmentVisible(context))
			return;

		View fragmentView = LayoutInflater.from(context).inflate(
				R.layout.fragment_physical_activity_day_chart,
				scaledLayout, false);
		scaledLayout.addView(fragmentView);

		prevDateBtn = fragmentView.findViewById(R.id.prev_date);
		currDateView = fragmentView.findViewById(R.id.current_date);
		nextDateBtn = fragmentView.findViewById(R.id.next_date);
		goalPanel = fragmentView.findViewById(R.id.goal_panel);
		goalCircle = fragmentView.findViewById(R.id.goal_circle);
		TextView goalLabelView = fragmentView.findViewById(
				R.id.goal_steps_label);
		String goalLabelText = I18n.ts(context, "steps");
		// Capitalize the text
		goalLabelText = goalLabelText.substring(0, 1).toUpperCase() +
				goalLabelText.substring(1);
		goalLabelView.setText(goalLabelText);
		goalCurrentView = fragmentView.findViewById(R.id.goal_steps_current);
		TextView goalDividerView = fragmentView.findViewById(
				R.id.goal_steps_divider);
		goalDividerView.setText("/");
		goalTotalView = fragmentView.findViewById(R.id.goal_steps_total);
		ScaledSelectionBar granularityBar = fragmentView.findViewById(
				R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.addItem(GRANULARITY_MONTH, I18n.ts(context,"monthly"));
		// Pre-selects daily to match this fragment; a daily selection is later ignored because
		// this view already shows it.
		granularityBar.setSelectedItem(GRANULARITY_DAY);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);
		chartView = fragmentView.findViewById(R.id.chart);
		chartTotalView = fragmentView.findViewById(R.id.chart_total);
	}

	@Override
	protected ScaledTextView getCurrentDateTextView() {
		return currDateView;
	}

	@Override
	protected View getPreviousDateButton() {
		return prevDateBtn;
	}

	@Override
	protected View getNextDateButton() {
		return nextDateBtn;
	}

	@Override
	protected ChartView getChartView() {
		return chartView;
	}

	private void onGranularitySelect(ScaledSelectionBar granularityBar,
									  String granularity, boolean selection) {
		// Ignore selections while the fragment is not resumed
		if (!isResumed())
			return;

		// Ignore daily granularity selection because this is already selected
		if (granularity.equals(GRANULARITY_DAY))
			return;

		// Ignore unselect
		if (!selection)
			return;

		LocalDate currDate = getCurrentDate();
		if (granularity.equals(GRANULARITY_WEEK)) {
			// Steps back to the Monday of the shown date's week; a Saturday (6) goes back 5 days.
			LocalDate monday = currDate.minusDays(
					currDate.getDayOfWeek() - 1);
			openWeekChartFragment(monday);
		} else {
			// The month chart is keyed by the first day of the month.
			LocalDate month =
					currDate.withDayOfMonth(1);
			openMonthChartFragment(month);
		}
	}

	protected void openWeekChartFragment(LocalDate monday) {
		PhysicalActivityWeekChartFragment weekChartFragment =
				new PhysicalActivityWeekChartFragment(
						getFragmentContainerId(), monday);
		openGranularityFragment(weekChartFragment);
	}

	protected void openMonthChartFragment(LocalDate month) {
		PhysicalActivityMonthChartFragment monthChartFragment =
				new PhysicalActivityMonthChartFragment(
						getFragmentContainerId(), month);
		openGranularityFragment(monthChartFragment);
	}

	private void openGranularityFragment(ActivityCoachFragment toFragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		Class<?> mainFragmentClass =
				ScreenManager.getMainFragmentForState(activity);

		// Removes child fragments of the main fragment, except the one whose class is the main
		// fragment for the current state and any home fragment, before the new chart fragment is
		// added.
		removeChildFragments(mainFragment, true, (fragment) -> {
			// Don't remove the main fragment or a home fragment
			if (fragment.getClass() == mainFragmentClass)
				return false;
			if (fragment instanceof BaseHomeFragment)
				return false;
			return true;
		});

		FragmentManager fragmentManager =
				mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// The back-stack entry lets Back pop this add of the new chart fragment.
		transaction.addToBackStack("home");
		transaction.add(getFragmentContainerId(), toFragment);
		transaction.commit();
	}

	@Override
	protected AbstractPhysicalActivityDayChartViewController createChartViewController(
			AbstractPhysicalActivityDayChartViewController.OnLoadDataListener listener
	) {
		MainActivity activity = (MainActivity)getActivity();
		return new PhysicalActivityDayChartViewController(activity, this,
				chartView, listener);
	}

	@Override
	protected boolean showSamples(LocalDate date, int totalSteps,
								  int[] hourTotalSteps, int dailyGoal,
								  boolean animate) {
		// Results for a date other than the one now shown are dropped, as when the user navigated
		// away while loading; false reports that nothing was shown.
		if (!date.isEqual(getCurrentDate())) {
			return false;
		}

		goalPanel.setVisibility(View.VISIBLE);
		goalCurrentView.setText(PhysicalActivityUtils.formatSteps(
				totalSteps));
		goalCurrentView.invalidate();

		goalTotalView.setText(PhysicalActivityUtils.formatSteps(dailyGoal));
		goalTotalView.invalidate();
		// Clamped to [0, 1] for the circle: 7500 of 10000 gives 0.75 and 12000 of 10000 gives 1. A
		// zero goal with positive steps gives infinity, which also clamps to 1.
		float progress = Math.max(0, Math.min(1, 1f * totalSteps / dailyGoal));
		goalCircle.setGoalProgress(progress);
		if (animate)
			goalCircle.startAnimation();
		else
			goalCircle.stopAnimation();

		Context context = getContext();
		// The format joins two translations. It expects "count_steps" to hold the placeholder that
		// String.format fills with the formatted step count, for example "TOTAL: 8,000 steps" if
		// the text reads that way.
		String chartTotalFormat = I18n.ts(context, "total").toUpperCase() +
				": " + I18n.ts(context, "count_steps");
		String chartTotalText = String.format(chartTotalFormat,
				PhysicalActivityUtils.formatSteps(totalSteps));
		chartTotalView.setText(chartTotalText);
		chartTotalView.invalidate();

		return true;
	}
}
