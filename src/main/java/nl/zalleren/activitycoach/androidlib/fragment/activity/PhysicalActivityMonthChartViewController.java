/*
 * Fetches a month of daily step samples and daily goals from an R2D2 server and draws them as a
 * bar chart. updateData posts an UpdateRemoteDataJob through the fragment. The job's run method
 * calls runUpdateRemoteData, which stores the samples and goals on the job, and the
 * UpdateRemoteDataListener success callback hands that job to onUpdateRemoteData. onLoadData turns
 * the samples into one step count per day and lets the OnLoadDataListener decide whether the
 * result is still wanted; only then does updateChartView rebuild the chart layers. Project code,
 * user, token and server URL are read once in the constructor and reused by every job.
 */
package nl.zalleren.activitycoach.androidlib.fragment.activity;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.general.MonthChartProperties;
import nl.zalleren.activitycoach.androidlib.fragment.general.WeekGridPainter;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
import nl.zalleren.activitycoach.androidlib.view.chart.AutomaticTicks;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.BarChartPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class PhysicalActivityMonthChartViewController {
	/**
	 * Receives each loaded month before it is drawn; returning false makes the controller skip the
	 * chart update, so results for a month that is no longer shown can be dropped.
	 */
	public interface OnLoadDataListener {
		boolean onLoadData(LocalDate month, int[] samples, int[] goals,
				boolean animate);
	}

	/**
	 * Lowest top of the y-axis; the axis only grows past this when a day has more steps.
	 */
	private static final int DEFAULT_STEP_RANGE = 12000;
	/**
	 * Bar sizes are in scaled units and are converted to pixels with ScaledViewUtils in
	 * updateChartView.
	 */
	private static final float MIN_BAR_HEIGHT = 6;
	private static final float BAR_WIDTH = 8;

	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private ChartView chartView;
	private OnLoadDataListener onLoadDataListener;
	private PhysicalActivityProjectReader paProjectReader;

	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;

	public PhysicalActivityMonthChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		AppState appState = AppState.getInstance();
		// Fails fast unless a project is loaded, because the project code read below comes from
		// AppState's current project.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");
		}

		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		paProjectReader = PhysicalActivityProjectReader.get(activity);
		this.onLoadDataListener = onLoadDataListener;
		// Jobs posted later reuse these values rather than rereading AppState.
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
	}

	/**
	 * Update the data shown in the chart view. May get new data asynchronously.
	 *
	 * @param month the month
	 * @param today today's date
	 * @param animate true if the chart should be animated
	 */
	public void updateData(LocalDate month, LocalDate today,
			boolean animate) {
		// Only posts the job; the chart changes later, when UpdateRemoteDataListener reports
		// success.
		fragment.postR2D2ClientJob(new UpdateRemoteDataJob(month, animate),
				new UpdateRemoteDataListener());
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job,
			R2D2Client client) throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		FitbitActivitySampleTable table =
				new FitbitActivitySampleTable("steps_day");

		// The sample query runs from midnight at month to one calendar month later, and goals are
		// read for the same span; both results are stored on the job for onUpdateRemoteData to
		// read.
		LocalDateTime start = job.month.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime end = start.plusMonths(1);
		job.samples = client.getRecords(project, table.getName(), user, start,
				end, table.getDataClass(), false);
		job.goals = paProjectReader.readGoalsRemote(client, user, job.month,
				job.month.plusMonths(1));
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.month, job.samples, job.goals, job.animate);
	}

	private void onLoadData(LocalDate month, List<FloatSample> samples,
			int[] goals, boolean animate) {
		// Calculate the number of steps to show on the chart
		int[] stepValues = new int[goals.length];
		for (FloatSample sample : samples) {
			// Each sample lands at its day offset from month, so a sample four days after month
			// goes to index 4, and its value is rounded, e.g. 8432.6 becomes 8433. Days with no
			// sample stay 0, and goals.length sets how many days there are.
			int day = Days.daysBetween(month, sample.toLocalDateTime().
					toLocalDate()).getDays();
			stepValues[day] = Math.round(sample.getValue());
		}

		// The listener sees the per-day arrays first and can veto the redraw by returning false.
		if (onLoadDataListener.onLoadData(month, stepValues, goals, animate)) {
			updateChartView(month, stepValues, goals, animate);
		}
	}

	private void updateChartView(LocalDate month, int[] samples, int[] goals,
			boolean animate) {
		// The y-axis top is the larger of DEFAULT_STEP_RANGE and the busiest day, rounded up to a
		// whole number of tick intervals. For example, with a peak of 13500 and an interval of
		// 2000, ceil(13500 / 2000) = 7 gives a top of 14000.
		int steps = DEFAULT_STEP_RANGE;
		for (int rawSteps : samples) {
			if (rawSteps > steps) steps = rawSteps;
		}
		int interval = Math.round(AutomaticTicks.getTickInterval(0,
				(float)steps, 6));
		steps = (int)Math.round(Math.ceil(steps / (float)interval) * interval);

		// Empty chart
		chartView.clearLayers();

		// X-axis
		MonthChartProperties chartProperties = new MonthChartProperties(
				activity, month);
		chartView.setXAxisPainter(chartProperties.getXAxis());

		// Y-axis
		ChartYAxisPainter yAxis = new ChartYAxisPainter(activity);
		yAxis.setValueBottom(0);
		yAxis.setValueTop(steps);
		// Labels sit on every second tick, so with interval 2000 and top 14000 they are 4000, 8000
		// and 12000; 0 gets no label because the loop starts at labelInterval.
		int labelInterval = 2 * interval;
		for (int label=labelInterval; label<=steps; label+=labelInterval) {
			yAxis.addLabel(label);
		}
		((DefaultYAxisLabelPaint)yAxis.getLabelPaint()).setLabelFormatter(
				new ChartValueFormatter() {
					@Override
					public String formatValue(Object value) {
						// Values arrive as Float and are rounded to whole steps before formatting.
						return PhysicalActivityUtils.formatSteps(Math.round(
								(Float) value));
					}
				});
		yAxis.setStrokeWidth(0);
		chartView.setYAxisPainter(yAxis);

		ScaledViewUtils scaledUtils = new ScaledViewUtils(activity);

		// Bar charts
		Map<Integer, Float> dayBelowGoal = new LinkedHashMap<>();
		Map<Integer, Float> dayGoalAchieved = new LinkedHashMap<>();
		// Each day goes into exactly one map, keyed by its day index, so the two painters draw one
		// bar per day in different colours; a day exactly at its goal counts as achieved.
		for (int i=0; i<samples.length; i++) {
			float stepValue = samples[i];
			if (stepValue < goals[i]) {
				dayBelowGoal.put(i, stepValue);
			} else {
				dayGoalAchieved.put(i, stepValue);
			}
		}

		float barWidth = scaledUtils.sizeScaledToPx(BAR_WIDTH);
		float minBarHeight = scaledUtils.sizeScaledToPx(MIN_BAR_HEIGHT);

		BarChartPainter belowGoalBar = new BarChartPainter(activity);
		belowGoalBar.setColor(ProjectViewUtils.getProjectColor(activity,
				"week_chart_bar"));
		belowGoalBar.setBarWidth(barWidth);
		belowGoalBar.setMinBarHeight(minBarHeight);
		belowGoalBar.setValues(dayBelowGoal);
		chartView.addLayer(belowGoalBar);

		BarChartPainter goalAchievedBar = new BarChartPainter(activity);
		goalAchievedBar.setColor(ProjectViewUtils.getProjectColor(activity,
				"week_chart_bar_achieved"));
		goalAchievedBar.setBarWidth(barWidth);
		goalAchievedBar.setMinBarHeight(minBarHeight);
		goalAchievedBar.setValues(dayGoalAchieved);
		chartView.addLayer(goalAchievedBar);

		// Minor X-axis grid lines
		ChartGridPainter minorXGrid = new ChartGridPainter(activity);
		// Minor lines start at one interval and step by two, landing between the labels (2000,
		// 6000, 10000 for interval 2000); the major lines below fall on the label values.
		minorXGrid.setStrokeWidth(scaledUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		minorXGrid.setStartValue(interval);
		minorXGrid.setInterval(labelInterval);
		chartView.addLayer(minorXGrid);

		// Major X-axis grid lines
		ChartGridPainter majorXGrid = new ChartGridPainter(activity);
		majorXGrid.setStrokeWidth(scaledUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		majorXGrid.setStartValue(labelInterval);
		majorXGrid.setInterval(labelInterval);
		chartView.addLayer(majorXGrid);

		// Day labels and lines
		chartView.addLayer(new WeekGridPainter(activity,
				chartProperties.getLabels()));

		if (animate) {
			chartView.startAnimation();
		} else {
			chartView.stopAnimation();
		}
	}

	/**
	 * Carries the request (month, animate) and the fetched samples and goals between the job run
	 * and the success callback; runR2D2ClientJob returns null because the results live in these
	 * fields.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate month;
		private boolean animate;
		private List<FloatSample> samples;
		private int[] goals;

		public UpdateRemoteDataJob(LocalDate month, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.month = month;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String baseUrl)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			runUpdateRemoteData(this, client);
			return null;
		}
	}

	private class UpdateRemoteDataListener
			extends R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			// The cast holds because this listener is only posted together with an
			// UpdateRemoteDataJob in updateData; failures are left to R2D2ClientJobErrorAdapter.
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}
}
