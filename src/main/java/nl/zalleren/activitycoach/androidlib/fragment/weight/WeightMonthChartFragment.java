/*
 * Shows a weight chart one month at a time, with a summary panel for the current weight, buttons
 * to move between months and an edit button that opens WeightManualInputFragment.
 * WeightMonthChartViewController loads the data and hands it back through showSamples, which
 * ignores results for a month that is no longer shown. While the fragment is resumed, a
 * sync-complete broadcast and database events on "manual_weight" both trigger a reload. Both
 * listeners are registered in onResume and removed in onPause. Picking "week" in the granularity
 * bar replaces this screen with a WeightWeekChartFragment for a matching week.
 */
package nl.zalleren.activitycoach.androidlib.fragment.weight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;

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
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeightMonthChartFragment extends ActivityCoachFragment {
	private static final String ARG_FRAGMENT_CONTAINER_ID =
			"fragmentContainerId";
	private static final String ARG_MONTH = "month";

	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	/**
	 * The same container is used for the week chart and the manual input fragment that this screen
	 * opens.
	 */
	private int fragmentContainerId;

	/**
	 * Always normalized to the first day of the month once the view is created.
	 */
	private LocalDate currentMonth;
	/**
	 * Last weight passed to showSamples, handed to the edit screen; 0 means unknown.
	 */
	private int currentWeight = 0;

	private TextView currMonthView;
	private View nextMonthBtn;
	private View summaryPanel;
	private TextView currentWeightView;
	private ChartView chartView;
	private WeightMonthChartViewController chartViewController;

	private Handler handler = new Handler();
	private DatabaseListener dbListener = null;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Only the first resume passes true as updateData's request flag; later resumes pass false.
	 */
	private boolean firstResume = true;

	public WeightMonthChartFragment() {}

	public WeightMonthChartFragment(int fragmentContainerId,
			LocalDate currentMonth) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		// Stored as a yyyy-MM-dd string and parsed back with the same pattern in onCreateView.
		args.putString(ARG_MONTH, currentMonth.toString("yyyy-MM-dd"));
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_weight_month_chart, container, false);

		Context context = getContext();
		// Fields stay null on this early return; onActivityCreated checks currMonthView to detect
		// it.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return view;
		}

		View.OnClickListener prevMonthListener = v -> onPrevMonthClick();
		view.findViewById(R.id.prev_month).setOnClickListener(
				prevMonthListener);

		currMonthView = view.findViewById(R.id.current_month);

		nextMonthBtn = view.findViewById(R.id.next_month);
		nextMonthBtn.setOnClickListener(v -> onNextMonthClick());

		summaryPanel = view.findViewById(R.id.summary_panel);

		TextView headerTextView = view.findViewById(R.id.weight_title);
		headerTextView.setText(I18n.t(context, "body_weight"));

		currentWeightView = view.findViewById(R.id.current_weight_value);

		TextView currentWeightUnitView =
				view.findViewById(R.id.current_weight_unit);
		String weightUnit = I18n.ts(context, "weight_kg").replaceAll("%s", "").trim();
		currentWeightUnitView.setText(weightUnit + " – " + I18n.ts(context, "current_weight"));

		Button editButton = view.findViewById(R.id.edit_button);
		editButton.setText(I18n.t(context, "edit_current_weight"));
		editButton.setOnClickListener(v -> onEditClick());

		ScaledSelectionBar granularityBar =
				view.findViewById(R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_WEEK,
				I18n.ts(context, "weekly"));
		granularityBar.addItem(GRANULARITY_MONTH,
				I18n.ts(context, "monthly"));
		// Preselects month; onGranularitySelect returns early for the month id.
		granularityBar.setSelectedItem(GRANULARITY_MONTH);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);

		chartView = view.findViewById(R.id.chart);

		Bundle args = getArguments();
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);
		// Without a month argument, for example after the no-arg constructor, the current date is
		// used.
		if (args.containsKey(ARG_MONTH)) {
			DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
			currentMonth =
					formatter.parseLocalDate(args.getString(ARG_MONTH));
		} else {
			currentMonth = new LocalDate();
		}
		// Any day of the month becomes day 1. This matters because showSamples compares months
		// with isEqual.
		currentMonth = currentMonth.withDayOfMonth(1);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Null means onCreateView returned early, so there is nothing to set up.
		if (currMonthView == null) return;
		MainActivity activity = (MainActivity)getActivity();
		chartViewController = new WeightMonthChartViewController(activity, this,
				chartView, this::showSamples);
		gotoMonth(currentMonth);

		// When the date changes, reapplies the same month so the next-month button's visibility is
		// recomputed against the new day.
		addOnDateChangedListener(today ->
				setCurrentMonth(currentMonth, today));
	}

	@Override
	public void onResume() {
		super.onResume();

		Context context = getContext();
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		boolean requestData = firstResume;
		firstResume = false;

		LocalDate today = new LocalDate();
		setCurrentMonth(currentMonth, today);
		// A completed read sync reloads the shown month without the request flag.
		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				chartViewController.updateData(currentMonth,
						new LocalDate(), false);
			}
		};
		LocalBroadcastManager broadcastManager =
				LocalBroadcastManager.getInstance(getContext());
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		broadcastManager.registerReceiver(broadcastReceiver, filter);

		// Each event is posted to the handler, so onDatabaseEvent runs on the handler's looper
		// rather than on the caller's thread.
		dbListener = event -> handler.post(() -> onDatabaseEvent(event));
		DatabaseListenerRepository listenerRepository =
				DatabaseListenerRepository.getInstance();
		listenerRepository.addDatabaseListener(
				"r2d2samples", dbListener);

		chartViewController.updateData(currentMonth, today, requestData);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregisters and nulls each listener, so a second onPause without a resume does nothing.
		if (broadcastReceiver != null) {
			LocalBroadcastManager broadcastManager =
					LocalBroadcastManager.getInstance(getContext());
			broadcastManager.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}

		if (dbListener != null) {
			DatabaseListenerRepository listenerRepository =
					DatabaseListenerRepository.getInstance();
			listenerRepository.removeDatabaseListener(
					"r2d2samples", dbListener);
			dbListener = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		// Let the home fragment close the widget
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		mainFragment.findFragmentForClass(BaseHomeFragment.class)
				.onCloseWidget();
		// Returns false after asking the home fragment to close the widget.
		return false;
	}

	private void onDatabaseEvent(DatabaseEvent event) {
		Context context = getContext();
		// Posted events can arrive after onPause; these are dropped.
		if (!isResumed()) return;
		if (!ScreenManager.isProjectMainFragmentVisible(context)) return;

		String table = event.getTable();
		// Only writes to the manual weight table, such as a save from WeightManualInputFragment,
		// trigger a reload.
		if (table.equals("manual_weight")) {
			LocalDate today = new LocalDate();
			chartViewController.updateData(currentMonth, today, false);
		}
	}

	/**
	 * The parameter shadows the field; the field is assigned from it first.
	 */
	private void setCurrentMonth(LocalDate currentMonth, LocalDate today) {
		this.currentMonth = currentMonth;
		Context context = getContext();
		I18nDateFormatter dateFormatter =
				new I18nDateFormatter(context, "MMMM yyyy");
		currMonthView.setText(dateFormatter.format(this.currentMonth));
		currMonthView.invalidate();

		// Show the next month button if the current month is before this month
		LocalDate firstOfMonth = today.withDayOfMonth(1);
		// The next button shows only for months before the month of today, so navigation cannot go
		// past the present month.
		if (this.currentMonth.isBefore(firstOfMonth)) {
			nextMonthBtn.setVisibility(View.VISIBLE);
		} else {
			nextMonthBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevMonthClick() {
		postClickHandler(() -> gotoMonth(currentMonth.minusMonths(1)));
	}

	private void onNextMonthClick() {
		postClickHandler(() -> gotoMonth(currentMonth.plusMonths(1)));
	}

	private void gotoMonth(LocalDate newMonth) {
		LocalDate today = new LocalDate();
		setCurrentMonth(newMonth, today);
		// Month navigation always passes true as the request flag.
		chartViewController.updateData(currentMonth, today, true);
	}

	private void onGranularitySelect(ScaledSelectionBar bar, String id,
			boolean fromUser) {
		if (!isResumed()) return;

		// Month is already shown, and selections not made by the user are ignored as well.
		if (id.equals(GRANULARITY_MONTH)) return;
		if (!fromUser) return;

		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		Class<?> screenFragmentClass =
				ScreenManager.getMainFragmentForState(activity);

		// Removes other child fragments of the main fragment, keeping the screen's main fragment
		// and any BaseHomeFragment.
		removeChildFragments(mainFragment, true,
				fragment -> fragment.getClass() != screenFragmentClass &&
						!(fragment instanceof BaseHomeFragment));

		FragmentManager fm = mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack("home");

		LocalDate today = new LocalDate();
		LocalDate firstOfWeek =
				today.minusDays(today.getDayOfWeek()-1);
		LocalDate firstOfMonth = today.withDayOfMonth(1);
		// For any month other than the present one, the week containing its first day is used
		// instead of today's week.
		if (!currentMonth.isEqual(firstOfMonth)) {
			firstOfWeek =
					currentMonth.minusDays(currentMonth.getDayOfWeek()-1);
		}
		WeightWeekChartFragment fragment =
				new WeightWeekChartFragment(fragmentContainerId, firstOfWeek);
		transaction.add(fragmentContainerId, fragment);

		transaction.commit();
	}

	private boolean showSamples(LocalDate month, int weight, int[] weightByDay,
			boolean materialized) {
		// Results for a month that is no longer current are ignored, and false is returned.
		if (!month.isEqual(currentMonth)) return false;
		summaryPanel.setVisibility(View.VISIBLE);
		currentWeight = weight;

		// Weight is scaled by 1000, e.g. 68250 is shown as "68.2"; 0 is shown as "?".
		if (weight == 0) {
			currentWeightView.setText("?");
		} else {
			String text = new DecimalFormat("0.0").format(weight / 1000f);
			currentWeightView.setText(text);
		}
		currentWeightView.invalidate();

		return true;
	}

	private void onEditClick() {
		postClickHandler(this::performEditClick);
	}

	private void performEditClick() {
		MainActivity activity = (MainActivity)getActivity();
		MainFragment mainFragment = activity.getMainFragment();
		FragmentManager fm = mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.addToBackStack(null);

		// Passes the weight last shown by showSamples, or 0 if none has arrived yet.
		Fragment fragment = new WeightManualInputFragment(currentWeight);
		transaction.add(fragmentContainerId, fragment);
		transaction.commit();
	}
}
