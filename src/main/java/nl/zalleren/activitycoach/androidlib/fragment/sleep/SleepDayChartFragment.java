/*
 * Shows one day of Fitbit sleep: a summary with time in bed, awake time and efficiency, plus
 * per-stage totals and a chart. The date arrives as a yyyy-MM-dd argument, and
 * SleepDayChartViewController loads data for currentDate and hands it back through showSample.
 * showSample drops results for any other date, so a load started for a previous day cannot
 * overwrite the view. Previous and next clicks, date-changed events and a local broadcast after a
 * database read sync all refresh through the same controller. Selecting the weekly granularity
 * replaces this screen with SleepWeekChartFragment for the week containing the current date.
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
 * Shows the Fitbit main sleep of a day in a summary and a chart of the sleep stages.
 */
public class SleepDayChartFragment extends ActivityCoachFragment {
	/**
	 * The date is stored as text in the yyyy-MM-dd pattern that onCreateView parses back.
	 */
	private static final String ARG_FRAGMENT_CONTAINER_ID = "fragmentContainerId";
	private static final String ARG_DATE = "date";

	/**
	 * Item keys of the granularity bar; only selecting the week item leads to another screen.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";

	/**
	 * Container into which the week chart is added when the granularity changes.
	 */
	private int fragmentContainerId;
	private LocalDate currentDate;
	private TextView currDateView;
	private View nextDateBtn;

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
	private SleepDayChartViewController chartViewController;

	/**
	 * Registered in onResume and removed in onPause, so it is null while the fragment is paused.
	 */
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Lets onResume pass true to updateData only on the first resume; later resumes and the sync
	 * broadcast pass false.
	 */
	private boolean firstResume = true;

	/**
	 * Public no-argument constructor so that the framework can recreate the fragment from its
	 * saved arguments.
	 */
	public SleepDayChartFragment() {
	}

	/**
	 * Initialize the fragment.
	 *
	 * @param fragmentContainerId the fragment container ID
	 * @param date the date to show
	 */
	public SleepDayChartFragment(int fragmentContainerId, LocalDate date) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		args.putString(ARG_DATE, date.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_sleep_day_chart,
				container, false);
		Context context = getContext();
		// When the project main fragment is not visible, the views are not bound and currDateView
		// stays null, which onActivityCreated checks.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		view.findViewById(R.id.prev_date).setOnClickListener(
				v -> onPrevDateClick());
		currDateView = view.findViewById(R.id.current_date);
		nextDateBtn = view.findViewById(R.id.next_date);
		nextDateBtn.setOnClickListener(v -> onNextDateClick());

		summaryPanel = view.findViewById(R.id.summary_panel);
		sleepCircle = view.findViewById(R.id.sleep_circle);
		TextView summaryLabel = view.findViewById(R.id.summary_label);
		summaryLabel.setText(I18n.t(context, "sleep"));
		summaryBedTimeView = view.findViewById(R.id.summary_bed_time_value);
		TextView summaryBedTimeLabel = view.findViewById(
				R.id.summary_bed_time_label);
		summaryBedTimeLabel.setText(I18n.t(context, "time_in_bed"));
		summaryAwakeView = view.findViewById(R.id.summary_awake_value);
		TextView summaryAwakeLabel = view.findViewById(R.id.summary_awake_label);
		summaryAwakeLabel.setText(I18n.t(context, "awake__summary"));
		summaryQualityView = view.findViewById(
				R.id.summary_sleep_quality_value);
		TextView summaryQualityLabel = view.findViewById(
				R.id.summary_sleep_quality_label);
		summaryQualityLabel.setText(I18n.t(context, "sleep_quality"));

		ScaledSelectionBar granularityBar = view.findViewById(
				R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.setSelectedItem(GRANULARITY_DAY);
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
		// Without a date argument, today is shown.
		if (args.containsKey(ARG_DATE)) {
			currentDate = DateTimeFormat.forPattern("yyyy-MM-dd")
					.parseLocalDate(args.getString(ARG_DATE));
		} else {
			currentDate = new LocalDate();
		}
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// currDateView is null only when onCreateView returned early, and then no controller is
		// created and nothing is loaded.
		if (currDateView == null) return;
		MainActivity activity = (MainActivity)getActivity();
		chartViewController = new SleepDayChartViewController(activity, this,
				chartView, this::showSample);
		gotoDate(currentDate);
		// The shown date is kept and the reported date becomes the maximum, so a change of day
		// only updates the visibility of the next button.
		addOnDateChangedListener(date -> setCurrentDate(currentDate, date));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a visible project main fragment, no receiver is registered and no data is
		// loaded.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		boolean isFirstResume = firstResume;
		firstResume = false;

		// The next button is checked against today again, because the day may have changed while
		// the fragment was paused.
		LocalDate today = new LocalDate();
		setCurrentDate(currentDate, today);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// currentDate is read when the broadcast arrives, so the reload follows any
				// navigation done since registration.
				chartViewController.updateData(currentDate, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager manager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		manager.registerReceiver(broadcastReceiver, filter);

		chartViewController.updateData(currentDate, today, isFirstResume);
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume can return before registering the receiver, so it may still be null here.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		activity.getMainFragment().findFragmentForClass(
				BaseHomeFragment.class).onCloseWidget();
		return false;
	}

	/**
	 * Sets the current date and shows the next date button if the date is before the maximum
	 * date.
	 */
	private void setCurrentDate(LocalDate currentDate, LocalDate maxDate) {
		this.currentDate = currentDate;
		I18nDateFormatter df = new I18nDateFormatter(getContext(),
				"EEE, d MMM yyyy");
		currDateView.setText(df.format(this.currentDate));
		currDateView.invalidate();
		// The next button is hidden once the date reaches maxDate, so the button never moves past
		// today.
		if (this.currentDate.isBefore(maxDate))
			nextDateBtn.setVisibility(View.VISIBLE);
		else
			nextDateBtn.setVisibility(View.GONE);
	}

	private void onPrevDateClick() {
		postClickHandler(() -> gotoDate(currentDate.minusDays(1)));
	}

	private void onNextDateClick() {
		postClickHandler(() -> gotoDate(currentDate.plusDays(1)));
	}

	private void gotoDate(LocalDate date) {
		// maxDate is read at each navigation, so the next button follows the current day.
		LocalDate maxDate = new LocalDate();
		setCurrentDate(date, maxDate);
		chartViewController.updateData(currentDate, maxDate, true);
	}

	private void onGranularitySelect(ScaledSelectionBar bar, String granularity,
			boolean selected) {
		// Ignores events while not resumed, deselections and the day item; only selecting week
		// continues.
		if (!isResumed() || granularity.equals(GRANULARITY_DAY) || !selected)
			return;
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		Class<? extends Fragment> homeFragmentClass =
				ScreenManager.getMainFragmentForState(activity);
		// The filter excludes the home fragment class for the current state and any
		// BaseHomeFragment, so those stay while other child fragments of the main fragment are
		// removed before the week chart is added.
		removeChildFragments(mainFragment, true, f ->
				f.getClass() != homeFragmentClass &&
				!(f instanceof BaseHomeFragment));
		FragmentManager fm = mainFragment.getChildFragmentManager();
		FragmentTransaction trans = fm.beginTransaction();
		trans.addToBackStack("home");
		// Joda numbers Monday 1 through Sunday 7, so a Thursday (4) minus 3 days gives the Monday
		// that starts the week.
		LocalDate weekStart = currentDate.minusDays(
				currentDate.getDayOfWeek() - 1);
		trans.add(fragmentContainerId, new SleepWeekChartFragment(
				fragmentContainerId, weekStart));
		trans.commit();
	}

	private boolean showSample(LocalDate date, FitbitSleepSample sample,
			boolean animate) {
		// A false return tells the controller the result was not shown because it belongs to
		// another date.
		if (!date.isEqual(currentDate)) return false;
		Context context = getContext();
		summaryPanel.setVisibility(View.VISIBLE);
		chartArea.setVisibility(View.VISIBLE);

		// Without a sample every value is 0.
		int bedTime = 0;
		int efficiency = 0;
		if (sample != null) {
			// Time in bed runs from the sample's start time to its local date time; for example,
			// 23:00 to 07:00 gives 480 minutes.
			bedTime = Minutes.minutesBetween(sample.toStartTime(),
					sample.toLocalDateTime()).getMinutes();
			efficiency = sample.toData().getEfficiency();
		}
		// Every stage is set, with 0 minutes when there is no sample, so no value is left over
		// from the previously shown day.
		for (SleepStage sleepStage : SleepStage.values()) {
			sleepCircle.setStageMinutes(sleepStage, getStageMinutes(sample,
					sleepStage));
		}
		sleepCircle.invalidate();

		summaryBedTimeView.setText(SleepUtils.getSleepPeriodString(context,
				bedTime));
		summaryBedTimeView.invalidate();
		summaryAwakeView.setText(SleepUtils.getSleepPeriodString(context,
				getStageMinutes(sample, SleepStage.AWAKE)));
		summaryAwakeView.invalidate();
		summaryQualityView.setText(efficiency + "%");
		summaryQualityView.invalidate();

		setStageSummary(stageSummaryAwakeView, SleepUtils.AWAKE_COLOR,
				"awake__label", sample, SleepStage.AWAKE, bedTime);
		setStageSummary(stageSummaryLightView, SleepUtils.LIGHT_COLOR,
				"light", sample, SleepStage.LIGHT, bedTime);
		setStageSummary(stageSummaryDeepView, SleepUtils.DEEP_COLOR,
				"deep", sample, SleepStage.DEEP, bedTime);
		return true;
	}

	private int getStageMinutes(FitbitSleepSample sample, SleepStage stage) {
		if (sample == null) return 0;
		return SleepUtils.getMinutesAtStage(sample, stage);
	}

	/**
	 * Shows a sleep stage with its share of the time in bed and its duration.
	 */
	private void setStageSummary(SleepStageSummaryView view, int color,
			String labelKey, FitbitSleepSample sample, SleepStage stage,
			int bedTime) {
		Context context = getContext();
		String label = I18n.ts(context, labelKey);
		// Capitalizes the first letter of the translated label, which must be non-empty for
		// substring(0, 1).
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		int minutes = getStageMinutes(sample, stage);
		// For example, 90 minutes of 480 in bed is 18.75, shown as 19%; a bedTime of 0 yields 0%
		// instead of a division by zero.
		int percent = bedTime == 0 ? 0 : Math.round(100f * minutes / bedTime);
		view.setProperties(color, label, percent + "%",
				SleepUtils.getSleepPeriodString(context, minutes));
	}
}
