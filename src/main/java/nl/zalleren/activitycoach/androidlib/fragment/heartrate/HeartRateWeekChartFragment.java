/*
 * Shows one week of resting heart rate as a chart, with previous and next week buttons, an average
 * summary and a bar that switches to the day or month view. onCreateView builds the labels and
 * resolves the shown week to its Monday. onActivityCreated then creates
 * HeartRateWeekChartViewController with showSamples as its callback and loads the first week.
 * onResume reloads the chart and registers a receiver for sync completion that onPause removes
 * again. If no project main fragment is visible, view setup stops early and currentWeek stays
 * null, which the later callbacks check.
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
import org.joda.time.format.DateTimeFormatter;

/**
 * A heart rate sub-fragment, displaying week data.
 *
 * Fragment-defined arguments:
 * <ul>
 *     <li>fragmentContainerId (int): an integer that refers to the container
 *     from which the new heart rate day/month fragment is to be shown. Used if
 *     navigation to the heart rate day/month fragment takes place.</li>
 *     <li>week (string, optional): a date in the format yyyy-MM-dd indicating the
 *     week for which to show data.</li>
 * </ul>
 *
 */
public class HeartRateWeekChartFragment extends ActivityCoachFragment {
	private static final String ARG_FRAGMENT_CONTAINER_ID = "fragmentContainerId";
	private static final String ARG_WEEK = "week";

	/**
	 * Item keys of the granularity bar; selecting the day or month key swaps in the matching
	 * fragment.
	 */
	private static final String GRANULARITY_DAY = "day";
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	private ChartView chartView;
	private TextView restingValueView;
	private TextView currWeekView;
	private View nextWeekBtn;
	private View summaryPanel;
	private LocalDate currentWeek;
	private int fragmentContainerId;

	private HeartRateWeekChartViewController chartViewController;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Only the first resume animates the chart; later resumes redraw without animation.
	 */
	private boolean firstResume = true;
	
	/**
	 * Values go into the arguments Bundle rather than fields, so a fragment recreated through the
	 * empty constructor still gets them.
	 */
	public HeartRateWeekChartFragment(int fragmentContainerId,
			LocalDate currentWeek) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		args.putString(ARG_WEEK, currentWeek.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	public HeartRateWeekChartFragment() {
		// Empty constructor required for Android
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup parent,
			Bundle arguments) {
		View view = inflater.inflate(R.layout.fragment_heart_rate_week_chart,
				parent, false);
		final Context context = getContext();
		// Returning here leaves the view fields and currentWeek null; onActivityCreated skips its
		// setup in that case.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return view;

		View prevWeekBtn = view.findViewById(R.id.prev_week);
		prevWeekBtn.setOnClickListener(view1 -> onPrevWeekClick());

		currWeekView = view.findViewById(R.id.current_week);

		nextWeekBtn = view.findViewById(R.id.next_week);
		nextWeekBtn.setOnClickListener(view1 -> onNextWeekClick());

		summaryPanel = view.findViewById(R.id.summary_panel);
		TextView restLabelView = view.findViewById(R.id.resting_heart_rate_label);
		String restLabel = I18n.ts(context, "resting_heart_rate__short");
		restLabel = restLabel.substring(0, 1).toUpperCase() +
				restLabel.substring(1); // uppercase first character
		restLabelView.setText(restLabel);

		restingValueView = view.findViewById(R.id.resting_heart_rate_value);

		TextView valueUnitView = view.findViewById(R.id.resting_heart_rate_unit);
		String restUnit = I18n.ts(context, "heart_rate_bpm") +
				" – " + I18n.ts(context, "average__resting_heart_rate");
		valueUnitView.setText(restUnit);

		ScaledSelectionBar granularityBar = view.findViewById(R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_DAY, I18n.ts(context, "daily"));
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context, "weekly"));
		granularityBar.addItem(GRANULARITY_MONTH, I18n.ts(context, "monthly"));
		granularityBar.setSelectedItem(GRANULARITY_WEEK);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);

		chartView = view.findViewById(R.id.chart);

		TextView legendLabelView =
				view.findViewById(R.id.resting_heart_rate_legend_label);
		String legendLabel = I18n.ts(context, "resting_heart_rate__full");
		legendLabel = legendLabel.substring(0, 1).toUpperCase() +
				legendLabel.substring(1); // uppercase first character
		legendLabelView.setText(legendLabel);

		// Get fragment-specific arguments
		Bundle args = getArguments();
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);

		// Parse the week argument, or use today if it's not present
		LocalDate week = new LocalDate();
		// Without a week argument the current date is used.
		if (args.containsKey(ARG_WEEK)) {
			DateTimeFormatter formatter =
					DateTimeFormat.forPattern("yyyy-MM-dd");
			week = formatter.parseLocalDate(args.getString(ARG_WEEK));
		}
		// Set to first date in week
		currentWeek = week.minusDays(week.getDayOfWeek() - 1);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Null means onCreateView returned early, so there are no views to drive.
		if (currentWeek == null) return;

		MainActivity activity = (MainActivity)getActivity();
		chartViewController = new HeartRateWeekChartViewController(activity,
				this, chartView, this::showSamples);

		gotoWeek(currentWeek);

		// When the date changes, the shown week is kept but the next-week button is re-evaluated
		// against the new day.
		addOnDateChangedListener(newDate -> {
			setCurrentWeek(currentWeek, newDate);
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		boolean scheduleAnimation;
		if (firstResume) {
			scheduleAnimation = true;
			firstResume = false;
		} else {
			scheduleAnimation = false;
		}

		LocalDate today = new LocalDate();
		// Refreshes the label and next-week button in case the day changed while the fragment was
		// paused.
		setCurrentWeek(currentWeek, today);

		// If the database syncing completes, update the chart
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A finished sync reloads the shown week without animation.
				chartViewController.updateData(currentWeek, new LocalDate(),
						false);
			}
		};
		// Registered on every resume and removed in onPause, so at most one receiver is active at
		// a time.
		LocalBroadcastManager.getInstance(context).registerReceiver(
				broadcastReceiver, new IntentFilter(
						"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE"));

		chartViewController.updateData(currentWeek, today, scheduleAnimation);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The null check lets onPause run safely even if onResume returned before registering a
		// receiver.
		if (broadcastReceiver != null) {
			LocalBroadcastManager.getInstance(getContext()).
					unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		BaseHomeFragment homeFragment =
			mainFragment.findFragmentForClass(BaseHomeFragment.class);
		homeFragment.onCloseWidget();
		return false;
	}

	private void setCurrentWeek(LocalDate week, LocalDate today) {
		currentWeek = week;

		Context context = getContext();
		I18nDateFormatter fromFormatter = new I18nDateFormatter(context, "d");
		I18nDateFormatter toFormatter = new I18nDateFormatter(context,
				"d MMM yyyy");
		String textWeek = fromFormatter.format(currentWeek) + " – " +
				toFormatter.format(currentWeek.plusDays(6));
		currWeekView.setText(textWeek);
		currWeekView.invalidate();

		// The next button appears only while the shown week starts before this week's Monday, so
		// navigation cannot move past the current week.
		LocalDate todayStart = today.minusDays(today.getDayOfWeek() - 1);
		if (currentWeek.isBefore(todayStart)) {
			// Only allow to go to the next week if the displayed week is not
			// the current one
			nextWeekBtn.setVisibility(View.VISIBLE);
		} else {
			nextWeekBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevWeekClick() {
		// Steps of 7 days keep the week on its Monday; the controller always animates after
		// navigation.
		postClickHandler(() -> gotoWeek(currentWeek.minusDays(7)));
	}

	private void onNextWeekClick() {
		postClickHandler(() -> gotoWeek(currentWeek.plusDays(7)));
	}

	private void gotoWeek(LocalDate week) {
		LocalDate today = new LocalDate();
		setCurrentWeek(week, today);
		chartViewController.updateData(currentWeek, today, true);
	}

	private void onGranularitySelect(ScaledSelectionBar view, String item,
			boolean isSelected) {
		if (!isResumed()) return;
		// Events are ignored while not resumed, on reselecting the week item and on deselection,
		// so only a real switch to day or month acts.
		if (item.equals(GRANULARITY_WEEK) || !isSelected) return;

		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();

		Class<?> mainFragClass = ScreenManager.getMainFragmentForState(activity);

		// Go to the correct home sub-fragment
		removeChildFragments(mainFragment, true, (frag) -> {
			return (frag.getClass() != mainFragClass &&
					!(frag instanceof BaseHomeFragment));
		});
		FragmentTransaction transaction =
				mainFragment.getChildFragmentManager().beginTransaction();
		transaction.addToBackStack("home");

		LocalDate today = new LocalDate();
		LocalDate fragWeek = currentWeek;
		// This local shadows the field and holds this week's Monday; fragWeek keeps the week being
		// shown.
		LocalDate currentWeek = today.minusDays(today.getDayOfWeek() - 1);
		// If the fragment displays the current week, go to the current day
		LocalDate fragDay = (fragWeek.isEqual(currentWeek) ? today :
				fragWeek);

		if (item.equals(GRANULARITY_DAY)) {
			transaction.add(fragmentContainerId,
					new HeartRateDayChartFragment(fragmentContainerId, fragDay));
		} else {
			// Show current month if currently showing current week
			LocalDate fragMonth = fragWeek.isEqual(
					currentWeek) ? today.withDayOfMonth(1) :
					fragWeek.withDayOfMonth(1);
			transaction.add(fragmentContainerId,
					new HeartRateMonthChartFragment(fragmentContainerId,
						fragMonth));
		}

		transaction.commit();
	}

	private boolean showSamples(LocalDate week, int[] values,
			boolean scheduleAnimation) {
		// Results for another week come from a slower earlier load; returning false stops the
		// controller from drawing them.
		if (!week.isEqual(currentWeek)) {
			// Remote load for a different week
			return false;
		}

		summaryPanel.setVisibility(View.VISIBLE);
		int count = 0;
		int sum = 0;
		for (int value : values) {
			if (value == 0) continue;

			sum += value;
			count++;
		}
		int resting;
		// Averages only days with data; 60, 62 and 63 give 185 / 3 = 61.67, rounded to 62; a week
		// with no data shows 0.
		if (count > 0)
			resting = Math.round((float)sum / count);
		else
			resting = 0;
		restingValueView.setText(Integer.toString(resting));
		restingValueView.invalidate();
		return true;
	}
}
