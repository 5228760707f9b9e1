/*
 * Shows one month of daily resting heart rates in a chart, with previous and next month buttons
 * and a panel holding the month's average. The container id and month travel in the arguments
 * bundle, and `onCreateView` parses the month back and moves it to the first day.
 * `onActivityCreated` builds the chart controller and loads the month. `onResume` reloads it and
 * registers a receiver so a sync-complete broadcast reloads again, and `onPause` removes that
 * receiver. The controller returns data through `showSamples`, which ignores results for any other
 * month. Picking day or week on the granularity bar opens the matching chart fragment for the same
 * period.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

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
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledSelectionBar;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class HeartRateMonthChartFragment extends ActivityCoachFragment {
	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	private static final String ARG_MONTH = "month";

	/**
	 * Item ids for the granularity bar; the month item stands for this fragment itself.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	private int fragmentContainerId;
	/**
	 * Holds the first day of the displayed month once `onCreateView` has run; stays null when view
	 * setup is skipped.
	 */
	private LocalDate currentMonth;

	private TextView currMonthView;
	private View nextMonthBtn;
	private View summaryPanel;
	private TextView restingValueView;
	private ChartView chartView;

	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Only the first resume passes true as the last `updateData` argument, and later resumes pass
	 * false.
	 */
	private boolean firstResume = true;

	private HeartRateMonthChartViewController chartViewController;

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them; state
	 * then comes from the saved arguments.
	 */
	public HeartRateMonthChartFragment() {
	}

	/**
	 * The constructor for the heart rate month chart fragment.
	 *
	 * @param fragmentContainerId the ID of the fragment manager container where
	 * the fragment's view must be placed
	 * @param month a date in the month to display
	 */
	public HeartRateMonthChartFragment(int fragmentContainerId,
			LocalDate month) {
		// The month is stored as a yyyy-MM-dd string and parsed back with the same pattern in
		// `onCreateView`.
		Bundle arguments = new Bundle();
		arguments.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		arguments.putString(ARG_MONTH, month.toString("yyyy-MM-dd"));
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentView,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_heart_rate_month_chart,
				parentView, false);

		Context context = getContext();
		// Returns the bare layout without wiring it; `currentMonth` stays null, which
		// `onActivityCreated` checks.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return view;
		}

		view.findViewById(R.id.prev_month).setOnClickListener(
				ev -> onPrevMonthClick());
		currMonthView = view.findViewById(R.id.current_month);
		nextMonthBtn = view.findViewById(R.id.next_month);
		nextMonthBtn.setOnClickListener(ev -> onNextMonthClick());

		summaryPanel = view.findViewById(R.id.summary_panel);
		TextView restingHeartRateLabel = view.findViewById(
				R.id.resting_heart_rate_label);
		String label = I18n.ts(context, "resting_heart_rate__short");
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		restingHeartRateLabel.setText(label);
		restingValueView = view.findViewById(R.id.resting_heart_rate_value);
		TextView unitView = view.findViewById(R.id.resting_heart_rate_unit);
		// Joins the unit and the averaging note with an en dash.
		unitView.setText(I18n.ts(context, "heart_rate_bpm") + " \u2013 " +
				I18n.ts(context, "average__resting_heart_rate"));

		ScaledSelectionBar granularityBar = view.findViewById(
				R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.addItem(GRANULARITY_MONTH, I18n.ts(context, "monthly"));
		granularityBar.setSelectedItem(GRANULARITY_MONTH);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);

		chartView = view.findViewById(R.id.chart);
		TextView heartRateLabel = view.findViewById(
				R.id.resting_heart_rate_legend_label);
		label = I18n.ts(context, "resting_heart_rate__full");
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		heartRateLabel.setText(label);

		Bundle arguments = getArguments();
		fragmentContainerId = arguments.getInt(ARG_FRAGMENT_CONTAINER_ID);
		if (arguments.containsKey(ARG_MONTH)) {
			currentMonth = DateTimeFormat.forPattern("yyyy-MM-dd")
					.parseLocalDate(arguments.getString(ARG_MONTH));
		} else {
			// Without a month argument the fragment opens on the current month.
			currentMonth = new LocalDate();
		}
		// Example: any date on the 17th becomes the 1st of the same month, which `showSamples`
		// relies on when it compares start dates.
		currentMonth = currentMonth.withDayOfMonth(1);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// View setup was skipped, so there is no view to drive.
		if (currentMonth == null) return;

		MainActivity mainActivity = (MainActivity)getActivity();
		chartViewController = new HeartRateMonthChartViewController(
				mainActivity, this, chartView, this::showSamples);

		gotoMonth(currentMonth);

		// When the date changes, the month stays the same but the next button is checked against
		// the new date.
		addOnDateChangedListener(date -> {
			setCurrentMonth(currentMonth, date);
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return;
		}
		// Read before it is cleared, so only the first resume passes true.
		boolean wasFirstResume = firstResume;
		firstResume = false;
		LocalDate today = new LocalDate();
		setCurrentMonth(currentMonth, today);
		// A new receiver is made on each resume and released in `onPause`, so only one is
		// registered at a time.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chartViewController.updateData(currentMonth, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, new IntentFilter(
					"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE")
		);

		chartViewController.updateData(currentMonth, today, wasFirstResume);
	}

	@Override
	public void onPause() {
		super.onPause();
		// `onResume` may have returned before registering, so the receiver can be null here.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
					broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity mainActivity = (MainActivity)getActivity();
		BaseHomeFragment homeFragment = mainActivity.getMainFragment()
				.findFragmentForClass(BaseHomeFragment.class);
		homeFragment.onCloseWidget();
		return false;
	}

	/**
	 * Shows the month name and shows the next button only when the month is before `checkDate`'s
	 * month. Example: when both are in the same month, the button is hidden.
	 */
	private void setCurrentMonth(LocalDate month, LocalDate checkDate) {
		currentMonth = month;
		Context context = getContext();
		I18nDateFormatter monthFormatter = new I18nDateFormatter(context,
				"MMMM yyyy");
		currMonthView.setText(monthFormatter.format(currentMonth));
		currMonthView.invalidate();

		LocalDate currentMonthStart = checkDate.withDayOfMonth(1);
		if (currentMonth.isBefore(currentMonthStart)) {
			nextMonthBtn.setVisibility(View.VISIBLE);
		} else {
			nextMonthBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevMonthClick() {
		postClickHandler(() -> {
			gotoMonth(currentMonth.minusMonths(1));
		});
	}

	private void onNextMonthClick() {
		postClickHandler(() -> {
			gotoMonth(currentMonth.plusMonths(1));
		});
	}

	private void gotoMonth(LocalDate month) {
		LocalDate currentDate = new LocalDate();
		setCurrentMonth(month, currentDate);
		// Month navigation always passes true as the last argument, like the first resume.
		chartViewController.updateData(currentMonth, currentDate, true);
	}

	private void onGranularitySelect(ScaledSelectionBar granularityBar,
			String id, boolean programmatically) {
		// Only programmatic selections of day or week in a resumed fragment go on to switch
		// screens.
		if (!isResumed() || id.equals(GRANULARITY_MONTH) ||
				!programmatically) {
			return;
		}
		MainActivity mainActivity = (MainActivity)getActivity();
		MainFragment mainFragment = mainActivity.getMainFragment();
		Class startScreenClass = ScreenManager.getMainFragmentForState(
				mainActivity);

		// Remove child fragments other than the start screen and the home
		// fragment
		removeChildFragments(mainFragment, true, fragment -> {
			return fragment.getClass() != startScreenClass &&
					!(fragment instanceof BaseHomeFragment);
		});

		FragmentManager childManager = mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = childManager.beginTransaction();
		// The transaction is added to the back stack under "home".
		transaction.addToBackStack("home");

		LocalDate currentDate = new LocalDate();
		// Joda counts Monday as day 1, so this steps back to Monday. Example: Thursday (4) minus 3
		// days.
		LocalDate currentWeekStart = currentDate.minusDays(
				currentDate.getDayOfWeek() - 1);
		LocalDate currentMonthStart = currentDate.withDayOfMonth(1);

		if (id.equals(GRANULARITY_DAY)) {
			LocalDate startDate = currentDate;
			// For the current month the day chart opens on today; for any other month it opens on
			// that month's first day.
			if (!currentMonth.isEqual(currentMonthStart)) {
				startDate = currentMonth;
			}
			transaction.add(fragmentContainerId, new HeartRateDayChartFragment(
					fragmentContainerId, startDate));
		} else {
			LocalDate startDate = currentWeekStart;
			// For another month the week chart opens on the Monday of the week containing the
			// month's first day.
			if (!currentMonth.isEqual(currentMonthStart)) {
				startDate = currentMonth.minusDays(
						currentMonth.getDayOfWeek() - 1);
			}
			transaction.add(fragmentContainerId,
					new HeartRateWeekChartFragment(fragmentContainerId,
							startDate));
		}
		transaction.commit();
	}

	private boolean showSamples(LocalDate startDate, int[] values,
			boolean loading) {
		// Data for another month is stale after navigation, so it is rejected with false.
		if (!startDate.isEqual(currentMonth)) {
			return false;
		}
		summaryPanel.setVisibility(View.VISIBLE);
		// Zero values count as days without data and are left out. Example: 60, 0, 63 give 123 / 2
		// = 61.5, which rounds to 62.
		int totalRestingHeartRate = 0, countRestingHeartRate = 0;
		for (int i=0; i<values.length; i++) {
			if (values[i] == 0) {
				continue;
			}
			totalRestingHeartRate += values[i];
			countRestingHeartRate++;
		}
		// A month with no nonzero values shows an average of 0.
		int averageRestingHeartRate = 0;
		if (countRestingHeartRate > 0) {
			averageRestingHeartRate = Math.round(
					totalRestingHeartRate / (float)countRestingHeartRate);
		}
		restingValueView.setText(Integer.toString(averageRestingHeartRate));
		restingValueView.invalidate();
		return true;
	}
}
