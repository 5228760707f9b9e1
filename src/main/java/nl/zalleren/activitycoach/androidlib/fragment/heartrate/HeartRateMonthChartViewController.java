/*
 * Loads one month of daily resting heart rate samples from the R2D2 server and draws them as a
 * line chart with computed y-axis ticks, alternating grid lines, a week grid and a touch detail
 * layer. updateData posts an UpdateRemoteDataJob through the fragment. The job's run step calls
 * runUpdateRemoteData, which stores the fetched samples on the job, and on success
 * UpdateRemoteDataListener hands the job to onUpdateRemoteData. onLoadData turns the samples into
 * a per-day array, asks the OnLoadDataListener whether to show it, and only then does
 * updateChartView rebuild every chart layer. Project, user, token and base URL are read once in
 * the constructor.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.res.Resources;
import android.graphics.PointF;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.general.MonthChartProperties;
import nl.zalleren.activitycoach.androidlib.fragment.general.WeekGridPainter;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.chart.AutomaticTicks;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.LineChartPainter;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitHeartRateDayValue;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class HeartRateMonthChartViewController {
	private static final float HEART_LINE_WIDTH = 1;
	private static final float MARKER_WIDTH = 5;
	/**
	 * Half a day slot, so the value for day index 0 is drawn at x 0.5, centred in its column; the
	 * same offset goes to the touch controller so touches map to the same days.
	 */
	private static final float XAXIS_OFFSET = 0.5f;

	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private HeartRateDetailTouchController touchController;
	private OnLoadDataListener onLoadDataListener;
	private ChartView chartView;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;
	private ScaledViewUtils scaleUtils;
	private float heartLineWidth;
	private float markerWidth;

	public HeartRateMonthChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;
		// A visible project main fragment is required before AppState is read, because the project
		// code below is taken from the loaded project.
		if (!ScreenManager.isProjectMainFragmentVisible(activity))
			throw new RuntimeException(
					"ChartViewController can only be constructed if a project is loaded");

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		MobileAppConfig config = MobileAppConfig.getInstance();
		r2d2BaseUrl = config.getR2D2BaseUrl();

		scaleUtils = new ScaledViewUtils(activity);
		// Line and marker widths are converted from scaled units to pixels once here and reused on
		// every redraw.
		heartLineWidth = scaleUtils.sizeScaledToPx(HEART_LINE_WIDTH);
		markerWidth = scaleUtils.sizeScaledToPx(MARKER_WIDTH);
		touchController = new HeartRateDetailTouchController(activity,
				chartView, XAXIS_OFFSET);
	}

	/**
	 * The load runs as a posted job and its result arrives later through UpdateRemoteDataListener.
	 * month should be the first day of the month, because onLoadData indexes days by their
	 * distance from it.
	 */
	public void updateData(LocalDate month, LocalDate today,
			boolean scheduleAnimation) {
		UpdateRemoteDataJob job = new UpdateRemoteDataJob(month,
				scheduleAnimation);
		fragment.postR2D2ClientJob(job, new UpdateRemoteDataListener());
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job,
			R2D2Client client) throws
			R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FitbitHeartRateDaySampleTable table = new FitbitHeartRateDaySampleTable();
		// Requests records from the month's first day up to the same day one month later, covering
		// every day of that month.
		job.samples = client.getRecords(project, table.getName(), user,
				job.month, job.month.plusMonths(1),
				table.getDataClass(), false);
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.month, job.samples, job.animate);
	}

	private void onLoadData(LocalDate month,
			List<FitbitHeartRateDaySample> samples, boolean scheduleAnimation) {
		// The last day number of the month sizes the array, so it has 28 to 31 slots.
		int numDays = month.dayOfMonth().withMaximumValue().getDayOfMonth();
		int[] values = new int[numDays];
		for (FitbitHeartRateDaySample sample : samples) {
			Days diff = Days.daysBetween(month,
					sample.toLocalDateTime().toLocalDate());
			// Day offset from the month start, so the first of the month maps to index 0 and the
			// 15th to index 14.
			int index = diff.getDays();

			FitbitHeartRateDayValue value;
			try {
				value = JsonMapper.parse(sample.getValue(),
						FitbitHeartRateDayValue.class);
			} catch (ParseException e) {
				// A sample that cannot be parsed aborts the whole load with an unchecked exception
				// instead of skipping that day.
				throw new RuntimeException("Failed to parse heart rate " +
						"value: " + e.getMessage());
			}
			// Days without a sample keep 0, which the chart code treats as no data; a later sample
			// for the same day overwrites an earlier one.
			values[index] = value.getRestingHeartRate();
		}
		// The listener can refuse the data, for example when the user has moved to another month,
		// and then the chart is left untouched.
		if (onLoadDataListener.onLoadData(month, values, scheduleAnimation))
			updateChartView(month, values, scheduleAnimation);
	}

	private void updateChartView(LocalDate month, int[] values,
			boolean scheduleAnimation) {
		Resources resources = activity.getResources();

		touchController.updateChartView(month, values);
		// All layers are rebuilt from scratch on each update, so the painters from the previous
		// month are dropped.
		chartView.clearLayers();

		Integer rangeMin = null;
		Integer rangeMax = null;
		for (int value : values) {
			// Zero means no data, so it must not pull the minimum down.
			if (value == 0) continue;

			if (rangeMin == null || value < rangeMin)
				rangeMin = value;
			if (rangeMax == null || value > rangeMax)
				rangeMax = value;
		}
		if (rangeMin != null) {
			rangeMin = rangeMin - 4;
			rangeMax = rangeMax + 2;
			// Example: values from 60 to 70 give min 56 and max 72, then max 72 + 16 = 88; adding
			// the span again keeps the line in the lower half of the chart.
			rangeMax = rangeMax + (rangeMax - rangeMin);
		} else {
			// Without any data the axis falls back to the fixed default range of 50 to 100.
			rangeMin = HeartRateUtils.DEFAULT_RANGE_MIN;
			rangeMax = HeartRateUtils.DEFAULT_RANGE_MAX;
		}

		MonthChartProperties monthProps = new MonthChartProperties(activity,
				month);
		chartView.setXAxisPainter(monthProps.getXAxis());

		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		int tickIntervalInt = Math.round(AutomaticTicks.getTickInterval(
				rangeMin, rangeMax, 4));
		float tickInterval = tickIntervalInt;
		// Float division lets floor and ceil snap outward to whole multiples; with interval 10,
		// min 56 becomes 50 and max 88 becomes 90, while integer division would have cut the top
		// to 80.
		int tickBottom = (int)Math.floor(rangeMin / tickInterval) *
				tickIntervalInt;
		int tickTop = (int)Math.ceil(rangeMax / tickInterval) *
				tickIntervalInt;
		yAxisPainter.setValueBottom(tickBottom);
		yAxisPainter.setValueTop(tickTop);
		// Labels start one interval above the bottom, so the bottom value is unlabelled; for 50 to
		// 90 with interval 10 the labels are 60, 70, 80 and 90.
		for (int value = tickBottom + tickIntervalInt; value <= tickTop;
				value += tickIntervalInt) {
			yAxisPainter.addLabel(value);
		}
		DefaultYAxisLabelPaint labelPaint = (DefaultYAxisLabelPaint)
				yAxisPainter.getLabelPaint();
		labelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object x) {
				int value = ((Number)x).intValue();
				return Integer.toString(value);
			}
		});
		yAxisPainter.setStrokeWidth(0);
		chartView.setYAxisPainter(yAxisPainter);

		// Both grids step by two intervals from starting points one interval apart, so minor and
		// major lines alternate; for the example above, minor lines fall at 60 and 80 and major
		// lines at 70 and 90.
		ChartGridPainter gridPainter = new ChartGridPainter(activity);
		gridPainter.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		gridPainter.setStartValue(tickBottom + tickIntervalInt);
		gridPainter.setEndValue(tickTop);
		gridPainter.setInterval(tickIntervalInt * 2);
		chartView.addLayer(gridPainter);

		gridPainter = new ChartGridPainter(activity);
		gridPainter.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		gridPainter.setStartValue(tickBottom + tickIntervalInt * 2);
		gridPainter.setEndValue(tickTop);
		gridPainter.setInterval(tickIntervalInt * 2);
		chartView.addLayer(gridPainter);

		WeekGridPainter weekGrid = new WeekGridPainter(activity,
				monthProps.getLabels());
		chartView.addLayer(weekGrid);

		List<PointF> points = new ArrayList<>();
		// Zero days are skipped, so the line joins only the days that have data and gaps are
		// bridged.
		for (int index = 0; index < values.length; index++) {
			int value = values[index];
			if (value != 0)
				points.add(new PointF(index + XAXIS_OFFSET, value));
		}

		// With no data for the month, no line layer is added and only the axes and grids are
		// shown.
		if (!points.isEmpty()) {
			LineChartPainter lineChartPainter = new LineChartPainter(activity);
			lineChartPainter.setColor(resources.getColor(
					R.color.resting_heart_rate));
			lineChartPainter.setLineWidth(heartLineWidth);
			lineChartPainter.setMarkerWidth(markerWidth);
			lineChartPainter.setValues(points);
			chartView.addLayer(lineChartPainter);
		}

		chartView.addLayer(touchController.getDetailLayer());

		// Animation runs only when the caller asked for it; otherwise any running animation is
		// stopped so a plain refresh draws at once.
		if (scheduleAnimation)
			chartView.startAnimation();
		else
			chartView.stopAnimation();
	}

	public static interface OnLoadDataListener {
		/**
		 * Invoked when chart data is loaded from the server.
		 *
		 * @param month            the month
		 * @param values           the values. This array has a size of 28-31,
		 * indexed by the day of month (i.e. index 0 maps to day 1). Days
		 * without data have value 0.
		 * @param scheduleAnimation whether to animate the chart
		 * @return true if displaying the chart, otherwise false
		 */
		boolean onLoadData(LocalDate month, int[] values,
				boolean scheduleAnimation);
	}

	/**
	 * Carries the requested month and animation flag into the background run and returns the
	 * fetched samples to the success callback through its fields; the run step itself returns
	 * null.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate month;
		private List<FitbitHeartRateDaySample> samples;
		private boolean animate;

		public UpdateRemoteDataJob(LocalDate month, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.month = month;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client,
				String accessToken) throws
				R2D2ClientException, HttpClientException,
				ParseException, IOException {
			runUpdateRemoteData(this, client);
			return null;
		}
	}

	/**
	 * Error handling comes from the adapter, which is given the activity; only success is handled
	 * here.
	 */
	private class UpdateRemoteDataListener extends
			R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			// The cast holds because this listener is only posted together with an
			// UpdateRemoteDataJob in updateData.
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}
}
