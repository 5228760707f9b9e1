/*
 * Shows a week of body-weight samples as a chart, with the current weight beneath it, and lets the
 * user page between weeks, switch to a monthly chart, or open manual weight entry. onCreateView
 * binds the views and moves the requested date back to the Monday of its week. onActivityCreated
 * builds the chart controller, whose callback showSamples fills the summary panel. onResume
 * registers a sync-complete broadcast receiver and a database listener, and onPause removes both;
 * each reload goes through chartViewController.updateData with the displayed Monday. When the
 * project main fragment is not visible, onCreateView returns before binding views, and
 * onActivityCreated, onResume and onDatabaseEvent then return early.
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

public class WeightWeekChartFragment extends ActivityCoachFragment {
	private static final String ARG_WEEK = "week";
	private static final String ARG_FRAGMENT_CONTAINER_ID = "fragmentContainerId";
	/**
	 * Item ids for the granularity bar; only a user selection of the month item leaves this
	 * fragment.
	 */
	private static final String GRANULARITY_WEEK = "week";
	private static final String GRANULARITY_MONTH = "month";

	/**
	 * Always a Monday once onCreateView has run, so adding or subtracting 7 days stays on a
	 * Monday.
	 */
	private LocalDate currentWeek;
	private int fragmentContainerId;

	private TextView currWeekView;
	private View nextWeekBtn;
	private View summaryPanel;
	private TextView currentWeightView;
	private ChartView chartView;
	private WeightWeekChartViewController chartViewController;
	private Handler handler = new Handler();
	/**
	 * Weight in thousandths of a kilogram, as showSamples divides it by 1000 for the kg label; 0
	 * means no known weight.
	 */
	private int currentWeight = 0;
	private DatabaseListener dbListener = null;
	private BroadcastReceiver broadcastReceiver = null;
	/**
	 * Only the first onResume asks the controller to load from the database; later resumes pass
	 * false.
	 */
	private boolean firstResume = true;

	/**
	 * Creates the fragment to show the current week.
	 */
	public WeightWeekChartFragment() {}

	/**
	 * Creates the fragment.
	 *
	 * @param fragmentContainerId the fragment container ID
	 * @param date the current date indicating the current week
	 */
	public WeightWeekChartFragment(int fragmentContainerId, LocalDate date) {
		Bundle args = new Bundle();
		args.putInt(ARG_FRAGMENT_CONTAINER_ID, fragmentContainerId);
		// Stored as a yyyy-MM-dd string and parsed back with the same pattern in onCreateView.
		args.putString(ARG_WEEK, date.toString("yyyy-MM-dd"));
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {
		View view = inflater.inflate(R.layout.fragment_weight_week_chart,
				container, false);
		Context context = getContext();
		// Returning here leaves the view fields null, which onActivityCreated detects through
		// currWeekView.
		if (!ScreenManager.isProjectMainFragmentVisible(context)) {
			return view;
		}
		view.findViewById(R.id.prev_week).setOnClickListener(v ->
				onPrevWeekClick());
		currWeekView = view.findViewById(R.id.current_week);
		nextWeekBtn = view.findViewById(R.id.next_week);
		nextWeekBtn.setOnClickListener(v -> onNextWeekClick());
		summaryPanel = view.findViewById(R.id.summary_panel);
		((TextView)view.findViewById(R.id.weight_title)).setText(
				I18n.t(context, "body_weight"));
		currentWeightView = view.findViewById(R.id.current_weight_value);
		((TextView)view.findViewById(R.id.current_weight_unit)).setText(I18n
				.ts(context, "weight_kg").replaceAll("%s", "").trim() +
				" \u2013 " + I18n.ts(context, "current_weight"));
		Button editBtn = view.findViewById(R.id.edit_button);
		editBtn.setText(I18n.t(context, "edit_current_weight"));
		editBtn.setOnClickListener(v -> onEditClick());
		ScaledSelectionBar granularityBar =
				view.findViewById(R.id.granularity_bar);
		granularityBar.addItem(GRANULARITY_WEEK, I18n.ts(context,
				"weekly"));
		granularityBar.addItem(GRANULARITY_MONTH, I18n.ts(context,
				"monthly"));
		granularityBar.setSelectedItem(GRANULARITY_WEEK);
		granularityBar.setOnSelectItemListener(this::onGranularitySelect);
		chartView = view.findViewById(R.id.chart);
		Bundle args = getArguments();
		// The same container id is reused when adding the month chart and the manual input
		// fragments.
		fragmentContainerId = args.getInt(ARG_FRAGMENT_CONTAINER_ID);
		if (args.containsKey(ARG_WEEK)) {
			currentWeek = DateTimeFormat.forPattern("yyyy-MM-dd")
					.parseLocalDate(args.getString(ARG_WEEK));
		}
		else {
			currentWeek = new LocalDate();
		}
		// ISO day of week runs from 1 for Monday to 7 for Sunday; a Thursday (4) goes back 3 days,
		// and a Monday goes back 0.
		currentWeek = currentWeek.minusDays(currentWeek
				.getDayOfWeek() - 1);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (currWeekView == null) {
			return;
		}
		MainActivity activity = (MainActivity)getActivity();
		// The controller hands loaded data back through showSamples.
		chartViewController = new WeightWeekChartViewController(activity, this,
				chartView, this::showSamples);
		gotoWeek(currentWeek);
		// Keeps the displayed week but recomputes the label and the next-week button against the
		// new date, so the button appears once a new week begins.
		addOnDateChangedListener(currDate -> setCurrentWeek(currentWeek,
				currDate));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) {
			return;
		}
		boolean loadFromDatabase = firstResume;
		firstResume = false;
		LocalDate currDate = new LocalDate();
		setCurrentWeek(currentWeek, currDate);

		broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A finished sync reloads the shown week without the database-load flag.
				chartViewController.updateData(currentWeek, new LocalDate(),
						false);
			}
		};
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
				getContext());
		IntentFilter filter = new IntentFilter(
				"nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE");
		lbm.registerReceiver(broadcastReceiver, filter);

		// Posting through the handler runs onDatabaseEvent on the Looper of the thread that
		// created the fragment, where the views can be updated.
		dbListener = event -> handler.post(() -> onDatabaseEvent(event));
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);

		chartViewController.updateData(currentWeek, currDate, loadFromDatabase);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The null checks skip unregistering when onResume returned early, and clearing the fields
		// keeps a second onPause harmless.
		if (broadcastReceiver != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(
					getContext());
			lbm.unregisterReceiver(broadcastReceiver);
			broadcastReceiver = null;
		}
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener(
					"r2d2samples", dbListener);
			dbListener = null;
		}
	}

	@Override
	public boolean handleBackKey() {
		((MainActivity)getActivity()).getMainFragment()
				.findFragmentForClass(BaseHomeFragment.class).onCloseWidget();
		return false;
	}

	private void onDatabaseEvent(DatabaseEvent event) {
		Context context = getContext();
		// A posted event can run after the fragment has paused, so it is dropped unless the
		// fragment is resumed and visible.
		if (!isResumed() || !ScreenManager.isProjectMainFragmentVisible(
				context)) {
			return;
		}
		// Only changes to the manual_weight table trigger a reload.
		if (event.getTable().equals("manual_weight")) {
			chartViewController.updateData(currentWeek, new LocalDate(),
					false);
		}
	}

	private void setCurrentWeek(LocalDate currWeek, LocalDate currDate) {
		currentWeek = currWeek;
		Context context = getContext();
		I18nDateFormatter weekStartFormatter = new I18nDateFormatter(context,
				"d");
		I18nDateFormatter weekEndFormatter = new I18nDateFormatter(context,
				"d MMM yyyy");
		String dateText = weekStartFormatter.format(currentWeek);
		// The label takes the form start day, en dash, then end day with month and year, the end
		// being Monday plus 6.
		dateText += " " + (char)0x2013 + " ";
		dateText += weekEndFormatter.format(currentWeek.plusDays(6));
		currWeekView.setText(dateText);
		currWeekView.invalidate();
		// latestWeek is the Monday of today's week; the next button shows only for earlier weeks,
		// so paging never goes past the current week.
		LocalDate latestWeek = currDate.minusDays(currDate.getDayOfWeek() - 1);
		if (currentWeek.isBefore(latestWeek)) {
			nextWeekBtn.setVisibility(View.VISIBLE);
		}
		else {
			nextWeekBtn.setVisibility(View.GONE);
		}
	}

	private void onPrevWeekClick() {
		postClickHandler(() -> gotoWeek(currentWeek.minusDays(7)));
	}

	private void onNextWeekClick() {
		postClickHandler(() -> gotoWeek(currentWeek.plusDays(7)));
	}

	private void gotoWeek(LocalDate date) {
		LocalDate currDate = new LocalDate();
		setCurrentWeek(date, currDate);
		// Explicit navigation always passes true, unlike the reloads after resume, sync or
		// database events.
		chartViewController.updateData(currentWeek, currDate, true);
	}

	private void onGranularitySelect(ScaledSelectionBar bar,
			String selectedItemId, boolean userEvent) {
		// Ignores selections while not resumed, reselection of the week item, and programmatic
		// selections such as setSelectedItem in onCreateView.
		if (!isResumed()) {
			return;
		}
		if (selectedItemId.equals(GRANULARITY_WEEK)) {
			return;
		}
		if (!userEvent) {
			return;
		}
		MainActivity mainActivity = (MainActivity)getActivity();
		MainFragment mainFragment = mainActivity.getMainFragment();
		Class<?> mainFragmentClass = ScreenManager.getMainFragmentForState(
				mainActivity);
		// The filter passed here excludes the state's main fragment class and any
		// BaseHomeFragment.
		removeChildFragments(mainFragment, true,
				fragment -> fragment.getClass() != mainFragmentClass &&
						!(fragment instanceof BaseHomeFragment));
		FragmentManager fragmentManager =
				mainFragment.getChildFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.addToBackStack("home");
		LocalDate currDate = new LocalDate();
		LocalDate currWeek = currDate.minusDays(currDate.getDayOfWeek() - 1);
		LocalDate weekStart;
		// When the current week is shown, today's month is used; otherwise the month of the shown
		// Monday. If this week's Monday falls in the previous month, the chart still opens on
		// today's month.
		if (currentWeek.isEqual(currWeek)) {
			weekStart = currDate.withDayOfMonth(1);
		}
		else {
			weekStart = currentWeek.withDayOfMonth(1);
		}
		WeightMonthChartFragment monthChartFragment =
				new WeightMonthChartFragment(fragmentContainerId, weekStart);
		transaction.add(fragmentContainerId, monthChartFragment);
		transaction.commit();
	}

	private boolean showSamples(LocalDate week, int currWeight,
			int[] samples, boolean selectedBar) {
		// Data for a week other than the one shown is discarded and reported with false.
		if (!week.isEqual(currentWeek)) {
			// This may happen while switching between weeks
			return false;
		}
		summaryPanel.setVisibility(View.VISIBLE);
		currentWeight = currWeight;
		// With 72500 stored, the "0.0" format shows 72.5; zero shows "?".
		if (currentWeight == 0) {
			currentWeightView.setText("?");
		}
		else {
			DecimalFormat decFormat = new DecimalFormat("0.0");
			String weightText = decFormat.format(currentWeight / 1000.0f);
			currentWeightView.setText(weightText);
		}
		currentWeightView.invalidate();
		return true;
	}

	private void onEditClick() {
		postClickHandler(this::performEditClick);
	}

	private void performEditClick() {
		FragmentManager fragmentManager = ((MainActivity)getActivity())
				.getMainFragment().getChildFragmentManager();
		FragmentTransaction transaction =
				fragmentManager.beginTransaction();
		// Putting the input fragment on the back stack lets the back key return to this chart.
		transaction.addToBackStack(null);
		WeightManualInputFragment manualInputFragment =
				new WeightManualInputFragment(currentWeight);
		transaction.add(fragmentContainerId, manualInputFragment);
		transaction.commit();
	}
}
