/*
 * Shows a week of Fitbit sleep data as week navigation, average summaries, per-stage averages and
 * a chart fed by SleepWeekChartViewController. The constructor stores the container ID and start
 * date as arguments. onCreateView binds the views and snaps the date back to its Monday.
 * onActivityCreated builds the controller with showSamples as its callback and loads the week.
 * onResume refreshes the display and registers a receiver that reloads the week after each
 * database sync broadcast; onPause removes it. Picking the daily granularity swaps this screen for
 * a SleepDayChartFragment.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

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
import nl.zalleren.activitycoach.androidlib.view.sleep.SleepCircleView;
import nl.zalleren.activitycoach.androidlib.view.sleep.SleepStageSummaryView;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSample;

import org.joda.time.LocalDate;
import org.joda.time.Minutes;
import org.joda.time.format.DateTimeFormat;

/**
 * Shows Fitbit sleep data in a summary and chart for a week.
 *
 */
public class SleepWeekChartFragment extends ActivityCoachFragment {
	/**
	 * Keys under which the constructor saves its arguments; onCreateView reads them back with the
	 * same keys.
	 */
	private static final String ARG_FRAGMENT_CONTAINER_ID = "fragmentContainerId";
	private static final String ARG_WEEK = "week";

	/**
	 * Item keys for the granularity bar; a user selection of anything other than the week key
	 * opens the day chart.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";

	private int fragmentContainerId;
	/**
	 * Monday of the week on screen; stays null when onCreateView returns before binding, and
	 * onActivityCreated checks for that.
	 */
	private LocalDate currentWeek;
	private TextView currWeekView;
	private View nextWeekBtn;

	private View summaryPanel;
	private SleepCircleView sleepCircle;
	private TextView summaryBedTimeView;
	private TextView summaryAwakeView;
	private TextView summaryQualityView;

	private View chartArea;
	private SleepStageSummaryView stageSummaryAwakeView;
	private SleepStageSummaryView stageSummaryLightView;
	private SleepStageSummaryView stageSummaryDeepView;

	private ChartView chartView;
	private SleepWeekChartViewController chartViewController;

	/**
	 * Set in onResume and cleared in onPause, so it is non-null only between a resume that got
	 * past its visibility check and the next pause.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Lets only the first resume that passes the visibility check call updateData with true as its
	 * third argument.
	 */
	private boolean firstResume = true;

	public SleepWeekChartFragment() {
	}

	/**
	 * Initialize the fragment.
	 *
	 * @param fragmentContainerId the fragment container ID
	 * @param initialDate the initial date
	 */
	public SleepWeekChartFragment(int fragmentContainerId, LocalDate initialDate) {
		// The date is stored as yyyy-MM-dd text and parsed back with the same pattern in
		// onCreateView.
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		args.putString(ARG_WEEK, initialDate.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sleep_week_chart,
				container, false);

		Context context = getContext();
		// When the project main fragment is not visible, the layout is returned with no fields
		// bound and no arguments read, so currentWeek stays null.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		view.findViewById(R.id.prev_week).setOnClickListener(v -> onPrevWeekClick());

		currWeekView = view.findViewById(R.id.current_week);

		nextWeekBtn = view.findViewById(R.id.next_week);
		nextWeekBtn.setOnClickListener(v -> onNextWeekClick());

		summaryPanel = view.findViewById(R.id.summary_panel);
		sleepCircle = view.findViewById(R.id.sleep_circle);

		TextView summaryLabel = view.findViewById(R.id.summary_label);
		summaryLabel.setText(I18n.t(context, "average_sleep"));

		summaryBedTimeView = view.findViewById(R.id.summary_bed_time_value);
		TextView summaryBedTimeLabel = view.findViewById(R.id.summary_bed_time_label);
		summaryBedTimeLabel.setText(I18n.t(context, "time_in_bed"));

		summaryAwakeView = view.findViewById(R.id.summary_awake_value);
		TextView summaryAwakeLabel = view.findViewById(R.id.summary_awake_label);
		summaryAwakeLabel.setText(I18n.t(context, "awake__summary"));

		summaryQualityView = view.findViewById(R.id.summary_sleep_quality_value);
		TextView summarySleepQualityLabel = view.findViewById(R.id.summary_sleep_quality_label);
		summarySleepQualityLabel.setText(I18n.t(context, "sleep_quality"));

		ScaledSelectionBar granularityBar =	view.findViewById(R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.setSelectedItem(GRANULARITY_WEEK);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);

		chartArea = view.findViewById(R.id.chart_area);

		TextView sleepStagesLabel = view.findViewById(R.id.sleep_stages_label);
		sleepStagesLabel.setText(I18n.t(context, "sleep_stages"));

		stageSummaryAwakeView = view.findViewById(R.id.stage_summary_awake);
		stageSummaryLightView = view.findViewById(R.id.stage_summary_light);
		stageSummaryDeepView = view.findViewById(R.id.stage_summary_deep);

		chartView = view.findViewById(R.id.chart);

		Bundle args = getArguments();
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);

		// Whichever date is chosen here is moved back to its Monday below: Joda numbers Monday 1
		// to Sunday 7, so a Sunday moves back six days and a Thursday three.
		if (args.containsKey(ARG_WEEK)) {
			String weekStr = args.getString(ARG_WEEK);
			currentWeek = DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(weekStr);
		} else {
			currentWeek = new LocalDate();
		}

		// Always start on Monday
		currentWeek = currentWeek.minusDays(currentWeek.getDayOfWeek() - 1);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Nothing was bound when onCreateView returned early.
		if (currentWeek == null) return;

		MainActivity activity = (MainActivity)getActivity();
		// The controller must exist before gotoWeek, which calls updateData on it; it hands loaded
		// samples to showSamples.
		chartViewController = new SleepWeekChartViewController(activity, this, chartView,
				this::showSamples);

		gotoWeek(currentWeek);
		// A date change keeps the shown week but recomputes its label and the next-week button
		// against the new date.
		addOnDateChangedListener(date -> setCurrentWeek(currentWeek, date));
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;

		// Read before clearing so that only this first pass sends true to updateData.
		boolean firstTime = firstResume;
		firstResume = false;

		LocalDate now = new LocalDate();
		// Refreshes the label and the next-week button, since the current date may have moved
		// while paused.
		setCurrentWeek(currentWeek, now);

		// Each sync-complete broadcast reloads whatever week is shown at that moment, with today's
		// date.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chartViewController.updateData(currentWeek, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager localBroadcastManager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter filter = new
				IntentFilter("nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		localBroadcastManager.registerReceiver(broadcastReceiver, filter);

		// Loads the shown week each time the fragment resumes.
		chartViewController.updateData(currentWeek, now, firstTime);
	}

	@Override
	public void onPause() {
		super.onPause();

		// onResume may have returned early without registering, so there may be nothing to remove.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		BaseHomeFragment homeFragment = activity.getMainFragment().
				findFragmentForClass(BaseHomeFragment.class);
		homeFragment.onCloseWidget();
		return false;
	}

	/**
	 * Set the current week. This function also shows or hides the next week
	 * button.
	 *
	 * @param week the first day in the week (expected to be a Monday)
	 * @param now the current date
	 */
	private void setCurrentWeek(LocalDate week, LocalDate now) {
		// The start shows only its day number and the end shows day, month and year, so a week
		// crossing a month boundary names only the later month.
		currentWeek = week;

		Context context = getContext();

		I18nDateFormatter formatter = new I18nDateFormatter(context, "d");
		String label = formatter.format(currentWeek);
		label += " \u2013 ";
		formatter = new I18nDateFormatter(context, "d MMM yyyy");
		label += formatter.format(currentWeek.plusDays(6));
		currWeekView.setText(label);
		currWeekView.invalidate();

		// The next button is visible only while the shown week starts before this week's Monday,
		// so the user cannot page past the current week.
		LocalDate monday = now.minusDays(now.getDayOfWeek() - 1);
		if (currentWeek.isBefore(monday))
			nextWeekBtn.setVisibility(View.VISIBLE);
		else
			nextWeekBtn.setVisibility(View.GONE);
	}

	private void onPrevWeekClick() {
		// Stepping by seven days keeps the Monday alignment that setCurrentWeek and showSamples
		// rely on.
		postClickHandler(() -> gotoWeek(currentWeek.minusDays(7)));
	}

	private void onNextWeekClick() {
		postClickHandler(() -> gotoWeek(currentWeek.plusDays(7)));
	}

	private void onGranularitySelect(ScaledSelectionBar scaledSelectionBar, String granularity,
			boolean byUser) {
		// Acts only on selections made by the user while resumed; choosing the week item again
		// does nothing.
		if (isResumed() && !granularity.equals(GRANULARITY_WEEK) && byUser) {
			LocalDate now = new LocalDate();
			LocalDate monday = now.minusDays(now.getDayOfWeek() - 1);
			LocalDate targetDate;
			// For the current week the day chart opens on today; for any other week it opens on
			// that week's Monday.
			if (!currentWeek.isEqual(monday)) {
				targetDate = currentWeek;
			} else {
				targetDate = now;
			}
			openDayChartFragment(targetDate);
		}
	}
	
	protected void openDayChartFragment(LocalDate date) {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();

		Class<? extends Fragment> homeFragmentClass=
				ScreenManager.getMainFragmentForState(activity);

		// Removes every child fragment of the main fragment except the home fragment class for the
		// current state and any BaseHomeFragment.
		removeChildFragments(mainFragment, true, f -> {
			if (f.getClass() == homeFragmentClass || f instanceof BaseHomeFragment)
				return false;
			return true;
		});

		FragmentManager fm = mainFragment.getChildFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		// The day chart is added to the same container this fragment was given, with the
		// transaction on the back stack under "home".
		trans.addToBackStack("home");

		SleepDayChartFragment fragment = new SleepDayChartFragment(
				fragmentContainerId, date);
		trans.add(fragmentContainerId, fragment);

		trans.commit();
	}

	private void gotoWeek(LocalDate date) {
		LocalDate now = new LocalDate();
		setCurrentWeek(date, now);
		// Reloads with true as the third argument, as on the first resume.
		chartViewController.updateData(currentWeek, now, true);
	}

	private boolean showSamples(LocalDate date, FitbitSleepSample[] samples, boolean error) {
		// Samples delivered for a week other than the shown one are dropped with false, so a late
		// load after quick paging cannot overwrite the display.
		if (!date.isEqual(currentWeek)) return false;

		Context context = getContext();
		summaryPanel.setVisibility(View.VISIBLE);
		chartArea.setVisibility(View.VISIBLE);

		// totalSleepTimes collects per-stage sums and sleepTimes their averages; both start at 0
		// for every stage so the later get calls never unbox null.
		Map<SleepStage,Integer> sleepTimes = new HashMap<>();
		Map<SleepStage,Integer> totalSleepTimes = new HashMap<>();
		for (SleepStage sleepStage : SleepStage.values()) {
			sleepTimes.put(sleepStage, 0);
			totalSleepTimes.put(sleepStage, 0);
		}
		int totalTotalSleepTime = 0;
		int totalEfficiency = 0;
		int numSleeps = 0;
		// Null entries are skipped and not counted, so averages cover only nights that have a
		// sample; time in bed is the minutes from the sample's start time to its end time.
		for (FitbitSleepSample sample : samples) {
			if (sample != null) {
				totalTotalSleepTime += Minutes.minutesBetween(sample.toStartTime(),
						sample.toLocalDateTime()).getMinutes();
				totalEfficiency += sample.toData().getEfficiency();
				for (SleepStage sleepStage : SleepStage.values()) {
					totalSleepTimes.put(sleepStage, totalSleepTimes.get(sleepStage) +
							SleepUtils.getMinutesAtStage(sample, sleepStage));
				}
				numSleeps++;
			}
		}
		int totalSleepTime = 0,
			efficiency = 0;
		// Integer division truncates: sums of 400, 420 and 445 minutes give 1265 / 3 = 421, shown
		// as 7 hours 1 minute. With no samples every value stays 0.
		if (numSleeps != 0) {
			totalSleepTime = totalTotalSleepTime / numSleeps;
			efficiency = totalEfficiency / numSleeps;
			for (SleepStage sleepStage : totalSleepTimes.keySet()) {
				sleepTimes.put(sleepStage, totalSleepTimes.get(sleepStage) / numSleeps);
			}
		}

		for (SleepStage sleepStage : totalSleepTimes.keySet()) {
			sleepCircle.setStageMinutes(sleepStage, sleepTimes.get(sleepStage));
		}
		sleepCircle.invalidate();

		summaryBedTimeView.setText(SleepUtils.getSleepPeriodString(context, totalSleepTime));
		summaryBedTimeView.invalidate();
		summaryAwakeView.setText(SleepUtils.getSleepPeriodString(context,
				sleepTimes.get(SleepStage.AWAKE)));
		summaryAwakeView.invalidate();
		// Efficiency is the truncated average of the per-sample efficiency values, shown as a
		// whole percentage.
		summaryQualityView.setText(efficiency + "%");
		summaryQualityView.invalidate();

		String awakeLabel = I18n.ts(context, "awake__label");
		// Translated labels are capitalised on their first character only; the same average label
		// is reused for all three stage summaries.
		awakeLabel = awakeLabel.substring(0, 1).toUpperCase() + awakeLabel.substring(1);
		String averageLabel = I18n.ts(context, "average__general");
		averageLabel = averageLabel.substring(0, 1).toUpperCase() + averageLabel.substring(1);
		stageSummaryAwakeView .setProperties(SleepUtils.AWAKE_COLOR, awakeLabel, averageLabel,
				SleepUtils.getSleepPeriodString(context, sleepTimes.get(SleepStage.AWAKE)));
		String lightLabel = I18n.ts(context, "light");
		lightLabel = lightLabel.substring(0, 1).toUpperCase() + lightLabel.substring(1);
		stageSummaryLightView.setProperties(SleepUtils.LIGHT_COLOR, lightLabel, averageLabel,
				SleepUtils.getSleepPeriodString(context, sleepTimes.get(SleepStage.LIGHT)));
		String deepLabel = I18n.ts(context, "deep");
		deepLabel = deepLabel.substring(0, 1).toUpperCase() + deepLabel.substring(1);
		stageSummaryDeepView.setProperties(SleepUtils.DEEP_COLOR, deepLabel, averageLabel,
				SleepUtils.getSleepPeriodString(context, sleepTimes.get(SleepStage.DEEP)));
		return true;
	}
}
