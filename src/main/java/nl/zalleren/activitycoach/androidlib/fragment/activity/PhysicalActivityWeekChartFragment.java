/*
 * Shows a week of step counts as a chart, with a goal panel counting how many days met their goal,
 * and lets the user switch to day or month charts. createFragmentView inflates the layout and
 * keeps the views that the inherited week chart code reaches through the getters. The selection
 * bar routes day and month choices to onGranularitySelect, which replaces the child fragments of
 * the main fragment. createChartViewController builds the week controller on the chart view, and
 * showSamples fills the goal panel and total for each loaded week.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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

public class PhysicalActivityWeekChartFragment extends
		AbstractPhysicalActivityWeekChartFragment {
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	private View prevWeekBtn;
	private ScaledTextView currWeekView;
	private View nextWeekBtn;
	private View goalPanel;
	private GoalCircleView goalCircle;
	private TextView goalCurrentView;
	private TextView goalTotalView;
	private ChartView chartView;
	private TextView chartTotalView;

	@SuppressWarnings("unused")
	public PhysicalActivityWeekChartFragment() {
	}

	public PhysicalActivityWeekChartFragment(int fragmentContainerId,
			LocalDate initialWeek) {
		super(fragmentContainerId, initialWeek);
	}

	@Override
	protected void createFragmentView(ScaledFrameLayout fragmentContainer) {
		Context context = getContext();
		// Without a loaded project nothing is inflated and every view field stays null.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(
				R.layout.fragment_physical_activity_week_chart,
				fragmentContainer, false);
		fragmentContainer.addView(view);

		prevWeekBtn = view.findViewById(R.id.prev_week);
		currWeekView = view.findViewById(R.id.current_week);
		nextWeekBtn = view.findViewById(R.id.next_week);
		goalPanel = view.findViewById(R.id.goal_panel);
		goalCircle = view.findViewById(R.id.goal_circle);
		TextView goalMessageView = view.findViewById(R.id.goal_steps_label);
		String message = I18n.ts(context, "steps");
		// The translated word is shown with its first letter upper-cased.
		goalMessageView.setText(message.substring(0, 1).toUpperCase() +
				message.substring(1));
		goalCurrentView = view.findViewById(R.id.goal_steps_current);
		TextView goalDividerView = view.findViewById(R.id.goal_steps_divider);
		goalDividerView.setText("/");
		goalTotalView = view.findViewById(R.id.goal_steps_total);
		ScaledSelectionBar granularityBar = view.findViewById(
				R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.addItem(GRANULARITY_MONTH, I18n.ts(context, "monthly"));
		// Week is preselected because this fragment is the week chart; selecting it again does
		// nothing in onGranularitySelect.
		granularityBar.setSelectedItem(GRANULARITY_WEEK);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);
		chartView = view.findViewById(R.id.chart);
		chartTotalView = view.findViewById(R.id.chart_total);
	}

	@Override
	protected ScaledTextView getCurrentWeekTextView() {
		return currWeekView;
	}

	@Override
	protected View getPreviousWeekButton() {
		return prevWeekBtn;
	}

	@Override
	protected View getNextWeekButton() {
		return nextWeekBtn;
	}

	@Override
	protected ChartView getChartView() {
		return chartView;
	}

	private void onGranularitySelect(ScaledSelectionBar selectionBar,
			String granularity, boolean fromUser) {
		// Selections are ignored unless the fragment is resumed, and only a user's choice of day
		// or month opens a new fragment.
		if (!isResumed()) return;

		if (!granularity.equals(GRANULARITY_WEEK) && fromUser) {
			LocalDate week = this.getCurrentWeek();
			LocalDate today = new LocalDate();
			// currentWeek is the Monday of this week, since Joda numbers Monday as 1: on a
			// Thursday (4) it goes back three days.
			LocalDate currentWeek = today.minusDays(
					today.getDayOfWeek() - 1);
			// When the shown week is this week, the day chart opens on today and the month chart
			// on the first of today's month. Otherwise the day chart opens on the shown week's
			// date and the month chart on the first of that date's month.
			if (granularity.equals(GRANULARITY_DAY)) {
				LocalDate day = week.isEqual(currentWeek) ? today : week;
				openDayChartFragment(day);
			} else { // month chart
				LocalDate month = week.isEqual(currentWeek) ?
						today.withDayOfMonth(1) : week.withDayOfMonth(1);
				openMonthChartFragment(month);
			}
		}
	}

	protected void openDayChartFragment(LocalDate day) {
		openGranularityFragment(new PhysicalActivityDayChartFragment(
				getFragmentContainerId(), day));
	}

	protected void openMonthChartFragment(LocalDate month) {
		openGranularityFragment(new PhysicalActivityMonthChartFragment(
				getFragmentContainerId(), month));
	}

	private void openGranularityFragment(ActivityCoachFragment fragment) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		Class<?> defaultFragment =
				ScreenManager.getMainFragmentForState(activity);

		// Child fragments other than the state's default main fragment and home fragments are
		// removed. The new chart is then added to the same container, with the transaction saved
		// on the back stack under the name home.
		removeChildFragments(mainFragment, true, f -> {
			return f.getClass() != defaultFragment &&
					!(f instanceof BaseHomeFragment);
		});
		FragmentTransaction transaction = mainFragment.getChildFragmentManager()
				.beginTransaction();
		transaction.addToBackStack("home");
		transaction.add(getFragmentContainerId(), fragment);
		transaction.commit();
	}

	@Override
	protected AbstractPhysicalActivityWeekChartViewController
			createChartViewController(AbstractPhysicalActivityWeekChartViewController.OnLoadDataListener listener) {
		// Uses the chartView field from createFragmentView, so that view must have been created
		// first.
		MainActivity activity = (MainActivity)getActivity();
		return new PhysicalActivityWeekChartViewController(activity, this,
				chartView, listener);
	}

	@Override
	protected boolean showSamples(LocalDate week, int[] samples, int[] goals,
			boolean animate) {
		// Returning false for a week that is no longer displayed tells the controller to skip
		// redrawing those results.
		if (!week.isEqual(getCurrentWeek())) return false;

		int totalSteps = 0;
		int daysAboveGoal = 0;
		// goals must have at least as many entries as samples; a day counts when its steps reach
		// or pass its goal.
		for (int i=0; i<samples.length; i++) {
			int steps = samples[i];
			if (steps >= goals[i]) {
				daysAboveGoal++;
			}
			totalSteps += steps;
		}

		Context context = getContext();
		goalPanel.setVisibility(View.VISIBLE);
		String goalCurrent = Integer.toString(daysAboveGoal);
		goalCurrentView.setText(goalCurrent);
		goalCurrentView.invalidate();
		goalTotalView.setText(I18n.ts(context, "week_total_day_goals"));
		goalTotalView.invalidate();
		// Progress is a fraction of a seven-day week, e.g. 3 days gives 3 / 7 ≈ 0.43.
		float progress = daysAboveGoal / 7f;
		goalCircle.setGoalProgress(progress);
		if (animate) {
			goalCircle.startAnimation();
		} else {
			goalCircle.stopAnimation();
		}
		// The count_steps text is used as a format string that receives the formatted total.
		String chartTotalText = String.format(I18n.ts(context, "total").
				toUpperCase() + ": " + I18n.ts(context, "count_steps"),
				PhysicalActivityUtils.formatSteps(totalSteps));
		chartTotalView.setText(chartTotalText);
		chartTotalView.invalidate();

		return true;
	}
}
