/*
 * Shows one day of heart rate data with a resting heart rate summary, day navigation and a
 * selector that swaps in a week or month chart. The container id and the date travel in the
 * arguments bundle and are read back in onCreateView. Views are wired only when the project main
 * fragment is visible; otherwise currDateView stays null and the later lifecycle methods stop
 * early. A HeartRateDayChartViewController created in onActivityCreated loads data for currentDate
 * and reports it through showSamples, and while resumed a local broadcast receiver triggers a
 * reload when the sync-complete broadcast arrives.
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

import androidx.fragment.app.Fragment;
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
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitHeartRateDayValue;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Heart rate day chart.
 */
public class HeartRateDayChartFragment extends ActivityCoachFragment {
	/**
	 * Item ids of the granularity bar; only the day item is handled here, the other two replace
	 * this screen.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	/**
	 * Holds the date as a yyyy-MM-dd string, the same pattern used to parse it in onCreateView.
	 */
	private static final String ARG_DATE = "date";

	private HeartRateDayChartViewController chartViewController;
	private TextView currDateView, restingValueView;
	private View nextDateBtn, summaryPanel;
	private ChartView chartView;

	private BroadcastReceiver broadcastReceiver = null;
	private int fragmentContainerId;
	private LocalDate currentDate;
	/**
	 * True until the first onResume, whose call to updateData passes it as its last argument.
	 */
	private boolean firstResume = true;

	/**
	 * Fragments recreated by the framework use this constructor, and onCreateView then falls back
	 * to today when no date argument exists.
	 */
	public HeartRateDayChartFragment() {
	}

	public HeartRateDayChartFragment(int fragmentContainerId,
			LocalDate currentDate) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		args.putString(ARG_DATE, currentDate.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_heart_rate_day_chart,
				container, false);
		Context context = getContext();
		// Returns the bare layout without listeners or fields set, so onActivityCreated sees
		// currDateView as null and skips its setup.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		view.findViewById(R.id.prev_date).setOnClickListener(
				v -> onPrevDateClick()
		);
		currDateView = view.findViewById(R.id.current_date);
		nextDateBtn = view.findViewById(R.id.next_date);
		nextDateBtn.setOnClickListener(v -> onNextDateClick());
		summaryPanel = view.findViewById(R.id.summary_panel);
		TextView restingHeartRateLabel = view.findViewById(
				R.id.resting_heart_rate_label);
		String label = I18n.ts(context, "resting_heart_rate__short");
		// Uppercases only the first character of the translated text and keeps the rest unchanged.
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		restingHeartRateLabel.setText(label);
		restingValueView = view.findViewById(R.id.resting_heart_rate_value);
		TextView restingHeartRateUnitView = view.findViewById(
				R.id.resting_heart_rate_unit);
		String label1 = I18n.ts(context, "heart_rate_bpm");
		String label2 = I18n.ts(context, "average__resting_heart_rate");
		restingHeartRateUnitView.setText(label1 + " – " + label2);
		ScaledSelectionBar granularityBar = view.findViewById(
				R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.addItem(GRANULARITY_MONTH, I18n.ts(context, "monthly"));
		granularityBar.setSelectedItem(GRANULARITY_DAY);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);
		chartView = view.findViewById(R.id.chart);
		TextView heartRateLegendLabel = view.findViewById(
				R.id.heart_rate_legend_label);
		label = I18n.ts(context, "heart_rate");
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		heartRateLegendLabel.setText(label);
		TextView restingHeartRateLegendLabel = view.findViewById(
				R.id.resting_heart_rate_legend_label);
		label = I18n.ts(context, "resting_heart_rate__legend");
		label = label.substring(0, 1).toUpperCase() + label.substring(1);
		restingHeartRateLegendLabel.setText(label);
		Bundle args = getArguments();
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);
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
		// Null here means onCreateView returned early, so there is no view to drive and no
		// controller is created.
		if (currDateView == null) return;
		MainActivity mainActivity = (MainActivity)getActivity();
		chartViewController = new HeartRateDayChartViewController(
				mainActivity, this, chartView, this::showSamples);

		gotoDate(currentDate);
		// Keeps the shown date and only replaces the limit used for the next button with the
		// reported date.
		addOnDateChangedListener(date ->
				setCurrentDate(currentDate, date)
		);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		boolean isFirstResume = firstResume;
		firstResume = false;

		LocalDate today = new LocalDate();
		// Refreshes the next button against the current day, which may have changed while the
		// fragment was paused.
		setCurrentDate(currentDate, today);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reloads the shown date with a fresh today and false as the last argument, unlike
				// gotoDate and the first resume.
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
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext())
					.unregisterReceiver(broadcastReceiver);
			// Clearing the field keeps a second onPause from unregistering the same receiver
			// again.
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.getMainFragment().findFragmentForClass(
				BaseHomeFragment.class).onCloseWidget();
		// Closes the widget in the home fragment before returning false.
		return false;
	}

	private void setCurrentDate(LocalDate currentDate, LocalDate maxDate) {
		this.currentDate = currentDate;
		Context context = getContext();
		I18nDateFormatter df =
				new I18nDateFormatter(context, "EEE, d MMM yyyy");
		String text = df.format(this.currentDate);
		currDateView.setText(text);
		currDateView.invalidate();
		// Strictly before, so the next button hides when today is shown and shows for yesterday;
		// there is no lower limit on going back.
		if (this.currentDate.isBefore(maxDate)) {
			nextDateBtn.setVisibility(View.VISIBLE);
		} else {
			nextDateBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevDateClick() {
		postClickHandler(() ->
				gotoDate(currentDate.minusDays(1))
		);
	}

	private void onNextDateClick() {
		postClickHandler(() ->
				gotoDate(currentDate.plusDays(1))
		);
	}

	/**
	 * Used for the first load and for both arrow buttons; the maximum is always the current day at
	 * the time of the call.
	 */
	private void gotoDate(LocalDate date) {
		LocalDate maxDate = new LocalDate();
		setCurrentDate(date, maxDate);
		chartViewController.updateData(currentDate, maxDate, true);
	}

	private void onGranularitySelect(ScaledSelectionBar bar, String id,
			boolean selected) {
		if (!isResumed()) return;
		// Ignores deselect events and the day item, since this fragment already shows the day
		// view.
		if (id.equals(GRANULARITY_DAY) || !selected) return;

		MainActivity mainActivity = (MainActivity)getActivity();
		MainFragment main = mainActivity.getMainFragment();
		Class<? extends Fragment> mainHomeClass =
				ScreenManager.getMainFragmentForState(mainActivity);
		// The predicate matches every child that is neither the main home fragment class nor a
		// BaseHomeFragment.
		removeChildFragments(main, true, fragment ->
				(fragment.getClass() != mainHomeClass &&
						!(fragment instanceof BaseHomeFragment))
		);
		FragmentTransaction trans =
				main.getChildFragmentManager().beginTransaction();
		trans.addToBackStack("home");
		if (id.equals(GRANULARITY_WEEK)) {
			// Monday of the shown date's week: a Thursday has day of week 4, so three days are
			// subtracted.
			LocalDate weekStart = currentDate.minusDays(
					currentDate.getDayOfWeek() - 1);
			HeartRateWeekChartFragment weekFragm =
					new HeartRateWeekChartFragment(fragmentContainerId,
					weekStart);
			trans.add(fragmentContainerId, weekFragm);
		} else {
			LocalDate monthStart = currentDate.withDayOfMonth(1);
			HeartRateMonthChartFragment monthFragm =
					new HeartRateMonthChartFragment(fragmentContainerId,
							monthStart);
			trans.add(fragmentContainerId, monthFragm);
		}
		trans.commit();
	}

	private boolean showSamples(LocalDate date,
			FitbitHeartRateDayValue heartRates, boolean isRealtime) {
		// Results for a date other than the one shown are ignored and reported as not used with
		// false.
		if (!date.isEqual(currentDate)) return false;
		summaryPanel.setVisibility(View.VISIBLE);
		int restingHeartRate = 0;
		// Missing data shows a resting heart rate of 0.
		if (heartRates != null) {
			restingHeartRate = heartRates.getRestingHeartRate();
		}
		restingValueView.setText(Integer.toString(restingHeartRate));
		restingValueView.invalidate();
		return true;
	}
}
