/*
 * Shows the manually entered glucose readings for one day as a line chart over the hours of that
 * day, with an add button that hands off to the project's main fragment to enter a day curve. Each
 * refresh posts an UpdateJob that holds the current date, and the job queries the sample database
 * on the job thread. UpdateJobListener then passes the rows to showDayChart, which rebuilds every
 * chart layer. Refreshes run on resume, on a date change, and on database events for the
 * manual_glucose table, which are listened for only between onResume and onPause.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobAdapter;
import nl.zalleren.activitycoach.androidlib.view.chart.AutomaticTicks;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultXAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.LineChartPainter;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterViewUtils;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.client.project.zgtdiameter.ManualGlucoseSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class GlucoseFragment extends ActivityCoachFragment {
	private String project;
	private String user;
	private ChartView dayChartView;
	private TextView currDateView;
	/**
	 * Kept so onPause can unregister the same listener instance that onResume registered.
	 */
	private DatabaseListener dbListener = null;
	private LocalDate currentDate;
	/**
	 * Only the first resume animates the chart; later refreshes redraw without animation.
	 */
	private boolean firstResume = true;
	/**
	 * Set by initChartAxes and read by addChartGrid, so the grid lines follow the Y labels of the
	 * most recently built axes.
	 */
	private int axisTickMax;
	private int tickInterval;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Context context = getContext();
		View ret = inflater.inflate(R.layout.fragment_zgtdiameter_glucose,
				container, false);
		TextView headerView =
				(TextView)ret.findViewById(R.id.measured_glucose_header);
		headerView.setText(I18n.t(context, "project_zgtdiameter_glucose"));
		dayChartView = ret.findViewById(R.id.glucose_day_chart);
		currDateView = ret.findViewById(R.id.current_date);
		currentDate = new LocalDate();
		// Only records the new date and updates the date label; the refresh on a date change is
		// registered separately in onActivityCreated and reads currentDate, so it relies on this
		// field already holding the new date.
		addOnDateChangedListener((newDate) -> {
			setCurrentDate(currentDate, newDate);
		});
		View addButton = ret.findViewById(R.id.add_button);
		addButton.setOnClickListener((view) -> onEnterDayCurveClick());
		return ret;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// When the project main fragment is not visible, project and user stay unset and no
		// refresh on a date change is registered.
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		AppState state = AppState.getInstance();
		project = state.getProject().getCode();
		user = state.getUserid();
		addOnDateChangedListener((newDate) -> requestUpdate(false));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!ScreenManager.isProjectMainFragmentVisible(getContext())) return;
		boolean animate = false;
		if (firstResume) {
			animate = true;
			firstResume = false;
		}
		// A new listener is created on every resume; events for other tables in the r2d2samples
		// database are ignored.
		dbListener = (event) -> {
			if (event.getTable().equals("manual_glucose"))
				onGlucoseDatabaseEvent();
		};
		DatabaseListenerRepository.getInstance().addDatabaseListener(
				"r2d2samples", dbListener);
		// Resets to today on each resume, so a day picked earlier is not kept when the fragment
		// comes back.
		LocalDate newCurrentDate = new LocalDate();
		setCurrentDate(currentDate, newCurrentDate);

		requestUpdate(animate);
	}

	@Override
	public void onPause() {
		if (dbListener != null) {
			DatabaseListenerRepository.getInstance().removeDatabaseListener(
					"r2d2samples", dbListener);
		}
		super.onPause();
	}

	private void setCurrentDate(LocalDate oldDate, LocalDate newDate) {
		currentDate = newDate;
		ZGTDiameterViewUtils.showCurrentDate(getContext(), newDate, newDate,
				currDateView);
	}

	private void onGlucoseDatabaseEvent() {
		// Switches to the UI thread before posting the update job, because the database event may
		// arrive on another thread.
		getActivity().runOnUiThread(() -> requestUpdate(false));
	}

	private void requestUpdate(boolean animate) {
		// The job copies the date now, so a later date change does not alter which day this query
		// reads.
		UpdateJob job = new UpdateJob(currentDate);
		postDatabaseJob(job, new UpdateJobListener(animate));
	}

	private void runUpdate(UpdateJob job, DatabaseConnection conn)
			throws DatabaseException {
		// Selects this user's samples whose localTime lies in the half-open range from midnight to
		// the next midnight, given as formatted strings, sorted on utcTime; the rows are left in
		// job.manualData for the listener to read.
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		ManualGlucoseSampleTable table = new ManualGlucoseSampleTable();
		LocalDateTime startTime = job.date.toLocalDateTime(
				LocalTime.MIDNIGHT);
		LocalDateTime endTime = startTime.plusDays(1);
		DatabaseCriteria sampleCrit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		job.manualData = db.select(table, sampleCrit, 0,
				new DatabaseSort("utcTime", true));
	}

	private void onReadDataSuccess(UpdateJob job, boolean animate) {
		showDayChart(job.manualData, animate);
	}

	private void onEnterDayCurveClick() {
		MainActivity activity = (MainActivity)getActivity();
		ZGTDiameterMainFragment zgtDiameterFragment =
				activity.getMainFragment().findFragmentForClass(
				ZGTDiameterMainFragment.class);
		zgtDiameterFragment.onEnterDayCurveClick();
	}

	private void initDayChart(Float dataMax, int margin) {
		List<Integer> ticks = Arrays.asList(0, 360, 720, 1080, 1440);
		initChartAxes(dayChartView, 0, 1440, margin, ticks, dataMax);
	}

	private void initChartAxes(ChartView chartView, int startValue,
			int endValue, int margin, List<Integer> horizontalTicks,
			Float dataMax) {
		Context context = getContext();
		// Clearing first drops the previous line and grid layers, which showDayChart adds again
		// after this call.
		chartView.clearLayers();

		ChartXAxisPainter xAxis = new ChartXAxisPainter(context);
		xAxis.setValueLeft(startValue);
		// Every X value is shifted right by margin and the range widened by two margins, so with
		// margin 105 the axis spans 0 to 1650 and the 06:00 tick sits at 465.
		xAxis.setValueRight(endValue + margin*2);
		for (Integer minute : horizontalTicks)
			xAxis.addLabel(minute + margin);
		((DefaultXAxisLabelPaint)xAxis.getLabelPaint()).setLabelFormatter(
				new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// Undoes the margin shift: 465 becomes minute 360, which prints as 06:00.
				float minute = Math.round((float)value) - margin;
				LocalTime time = new LocalTime(0, 0, 0);
				time = time.plusMinutes(Math.round(minute));
				return time.toString("HH:mm");
			}
		});
		chartView.setXAxisPainter(xAxis);

		int maxTicks;
		// The Y range is at least 10, otherwise the data maximum rounded up: a peak of 14.3 gives
		// 15, and the top is 18 percent higher at 17.7, leaving headroom above the highest label.
		if (dataMax == null) maxTicks = 10;
		else maxTicks = (int)Math.max(10, Math.ceil(dataMax));
		axisTickMax = maxTicks;
		ChartYAxisPainter yAxis = new ChartYAxisPainter(context);
		yAxis.setValueBottom(0f);
		yAxis.setValueTop(maxTicks * 1.18f);
		// The interval from AutomaticTicks, aimed at about six ticks, is rounded to a whole
		// number, and labels run from 0 up to maxTicks in that step.
		float tick = AutomaticTicks.getTickInterval(0, maxTicks, 6);
		tickInterval = Math.round(tick);
		for (int i = 0; i <= maxTicks; i += tickInterval) {
			yAxis.addLabel(i);
		}
		((DefaultYAxisLabelPaint)yAxis.getLabelPaint()).setLabelFormatter(
				new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return Integer.toString(Math.round((float)value));
			}
		});
		yAxis.setAxisLabel(I18n.t(context,
				"project_zgtdiameter_glucose_unit"));
		chartView.setYAxisPainter(yAxis);
	}

	private void addChartGrid(ChartView chartView) {
		Context context = getContext();
		ScaledViewUtils viewUtils = new ScaledViewUtils(context);
		ChartGridPainter gridPainter = new ChartGridPainter(context);
		float strokeWidth = viewUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH);
		gridPainter.setStrokeWidth(strokeWidth);
		// The grid starts one interval above 0 and ends at axisTickMax, so it depends on
		// initChartAxes having run first.
		gridPainter.setStartValue(tickInterval);
		gridPainter.setInterval(tickInterval);
		gridPainter.setEndValue((float)axisTickMax);
		chartView.addLayer(gridPainter);
	}

	private void showDayChart(List<UShortSample> data, boolean animate) {
		Context context = getContext();
		Resources resources = getResources();
		Integer prevMinute = null;
		LineChartPainter linePainter = null;
		float maxValue = 0f;
		if (!data.isEmpty()) {
			linePainter = new LineChartPainter(context);
			linePainter.setColor(resources.getColor(
					R.color.project_zgtdiameter_default_blue));
			List<PointF> values = new ArrayList<>();
			for (UShortSample item : data) {
				LocalDateTime time = item.toLocalDateTime();
				// Adds the same 105-minute margin used on the axis: 14:30 maps to 870 + 105 = 975.
				int minute = time.getHourOfDay() * 60 + 105 +
						time.getMinuteOfHour();
				// A sample on the same or an earlier minute than the last one kept is dropped, so
				// X values stay strictly increasing and only the first sample in each minute is
				// drawn.
				if (prevMinute != null && minute <= prevMinute) continue;
				prevMinute = minute;
				// Stored values are tenths, so 72 is plotted as 7.2.
				float value = item.getValue() / 10f;
				values.add(new PointF(minute, value));
				if (value > maxValue) maxValue = value;
			}
			linePainter.setValues(values);
		}
		// With no data maxValue stays 0, so the Y axis falls back to 10; the line is added after
		// the axes reset the layers and before the grid.
		initDayChart(maxValue, 105);
		if (linePainter != null) dayChartView.addLayer(linePainter);
		addChartGrid(dayChartView);
		if (animate) dayChartView.startAnimation();
	}

	/**
	 * Carries the requested date in and the selected samples out; runDatabaseJob returns null
	 * because the result travels in manualData.
	 */
	private class UpdateJob extends DatabaseJob<Object> {
		public LocalDate date;
		public List<UShortSample> manualData;

		public UpdateJob(LocalDate date) {
			super(project, user);
			this.date = date;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			runUpdate(this, conn);
			return null;
		}
	}

	private class UpdateJobListener extends DatabaseJobAdapter<Object> {
		/**
		 * Passes the animate flag chosen when the refresh was requested on to the chart redraw.
		 */
		private boolean animate;

		public UpdateJobListener(boolean animate) {
			this.animate = animate;
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			UpdateJob updateJob = (UpdateJob)job;
			onReadDataSuccess(updateJob, animate);
		}
	}
}
