/*
 * Loads one day of heart rate data and draws it as a line chart that starts at 00:00. updateData
 * posts one of two jobs through the fragment: a database job for today, or an R2D2 client job for
 * any other date. Each job stores the day summary sample and the 15-minute averaged intraday
 * samples on itself. Its success listener then passes them to onLoadData, which parses the summary
 * JSON, asks the OnLoadDataListener whether to redraw, and rebuilds every chart layer. Project,
 * user, token and base URL are read once in the constructor and shared by both jobs.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.res.Resources;
import android.graphics.PointF;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.json.JsonMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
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
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateIntradaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitHeartRateDayValue;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * Controls the heart rate day chart view. The chart shows the heart rate of one day, starting
 * at 00:00.
 */
public class HeartRateDayChartViewController {
	/**
	 * Added to the hour in the x-axis label formatter, modulo 24; with 0 the label hour is simply
	 * the minute of day divided by 60.
	 */
	private final static int START_HOUR = 0;
	private final static float HEART_LINE_WIDTH = 1f;
	/**
	 * Minutes added to every x value, so 00:00 is drawn at x = 60; the touch controller gets the
	 * same offset and the label formatter subtracts it again.
	 */
	private final static int XAXIS_OFFSET = 60;

	/**
	 * HEART_LINE_WIDTH converted to pixels once, in the constructor.
	 */
	private float heartLineWidth;

	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private ScaledViewUtils scaleUtils;
	private ChartView chartView;
	private HeartRateDayDetailTouchController touchController;
	private OnLoadDataListener onLoadDataListener;
	/**
	 * Captured once at construction, so a later change in AppState is not seen by jobs this
	 * controller creates.
	 */
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;

	/**
	 * The boolean result is what decides whether updateChartView runs after a load.
	 */
	public interface OnLoadDataListener {
		/**
		 * Called when data is loaded. Return whether this chart view controller should also update
		 * the chart view. If animate is true, the chart view is animated after the update.
		 */
		public boolean onLoadData(LocalDate date, FitbitHeartRateDayValue value,
				boolean animate);
	}

	/**
	 * Construct a new heart rate day chart view controller. The provided chartView is used to
	 * show the heart rate graph of a day.
	 *
	 * @param activity the main activity
	 * @param chartView the chart view
	 */
	public HeartRateDayChartViewController(MainActivity activity, ActivityCoachFragment fragment,
			ChartView chartView, OnLoadDataListener onLoadDataListener) {
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;

		// This check runs before AppState is read; the project code is taken from
		// appState.getProject() a few lines below.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException(
					"ChartViewController can only be constructed if a project is loaded");
		}

		MobileAppConfig config = MobileAppConfig.getInstance();

		// Get current user id
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		r2d2BaseUrl = config.getR2D2BaseUrl();

		scaleUtils = new ScaledViewUtils(activity);
		heartLineWidth = scaleUtils.sizeScaledToPx(HEART_LINE_WIDTH);

		// The touch controller is built with the same XAXIS_OFFSET, so its x positions match the
		// points passed to it in updateChartView.
		touchController = new HeartRateDayDetailTouchController(activity, chartView,
				XAXIS_OFFSET);
	}

	/**
	 * Update the contents of this chart view controller for the specified date. If the date is
	 * not today, the data is retrieved from the remote server. Otherwise the data is loaded
	 * from the local database.
	 *
	 * @param date the date
	 * @param today the current date
	 * @param animate true if the chart view should be animated after the update
	 */
	public void updateData(LocalDate date, LocalDate today, boolean animate) {
		// Any date other than today, earlier or later, is fetched from the server; only today's
		// data comes from the local database.
		if (!date.isEqual(today)) {
			fragment.postR2D2ClientJob(new UpdateRemoteDataJob(date, animate),
					new UpdateRemoteDataListener());
		} else {
			fragment.postDatabaseJob(new UpdateLocalDataJob(date, animate),
					new UpdateLocalDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job, DatabaseConnection conn)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);

		// The day window is half-open: from 00:00 on the date up to, but not including, 00:00 on
		// the next day.
		LocalDateTime fromDateTime = job.date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime toDateTime =
				job.date.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));

		// localTime is compared as a string; the fixed-width, zero-padded pattern makes string
		// order match time order.
		DatabaseCriteria daySampleCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime", fromDateTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", toDateTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Sorting localTime in descending order puts the latest summary of the day first for
		// selectOne, which matches the remote getLastRecord call.
		DatabaseSort[] daySampleSort = new DatabaseSort[] { new DatabaseSort("localTime", false) };

		FitbitHeartRateDaySampleTable dayTable = new FitbitHeartRateDaySampleTable();
		job.daySample = db.selectOne(dayTable, daySampleCriteria, daySampleSort);

		// Retrieve intra day samples
		fromDateTime = job.date.toLocalDateTime(new LocalTime(0, 0, 0));
		toDateTime = job.date.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));

		DatabaseCriteria sampleCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime", fromDateTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", toDateTime.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Ascending order is required: aggregateSamples drops any sample that is not strictly
		// after the previous kept one.
		DatabaseSort[] sampleSort = new DatabaseSort[] { new DatabaseSort("localTime", true) };

		FitbitHeartRateIntradaySampleTable sampleTable = new FitbitHeartRateIntradaySampleTable();
		List samples = db.select(sampleTable, sampleCriteria, 0,
				sampleSort);
		// The results are stored on the job and read later in onUpdateLocalData.
		job.intraSamples = aggregateSamples(job.date, samples);
	}

	/**
	 * Runs from the success listener once runUpdateLocalData has filled the job.
	 */
	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.date, job.daySample, job.intraSamples, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException, IOException {
		FitbitHeartRateDaySampleTable dayTable = new FitbitHeartRateDaySampleTable();
		// Fetches the last summary record between the date and the next date, the remote
		// counterpart of the descending selectOne.
		job.daySample = client.getLastRecord(project, dayTable.getName(), user, job.date,
				job.date.plusDays(1), dayTable.getDataClass(), false);

		FitbitHeartRateIntradaySampleTable sampleTable =
				new FitbitHeartRateIntradaySampleTable();
		LocalDateTime fromDate = job.date.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime toDate = job.date.plusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		List samples = client.getRecords(project, sampleTable.getName(), user, fromDate,
				toDate, sampleTable.getDataClass(), false);
		// Remote samples are averaged the same way as local ones, so both sources draw the same
		// kind of chart.
		job.intraSamples = aggregateSamples(job.date, samples);
	}

	/**
	 * Aggregate the specified samples for the specified date. Aggregate per 15 minutes.
	 *
	 * @param date the date
	 * @param samples the samples
	 * @return the aggregated samples
	 */
	private List<AggregateSample> aggregateSamples(LocalDate date, List<FloatSample> samples) {
		// Averages samples into buckets of 15 minutes, each one keyed by the minute of day rounded
		// to the nearest 15. For example, samples at 00:05 (70), 00:09 (80) and 00:20 (90) round
		// to minutes 0, 15 and 15, which gives 00:00 = 70 and 00:15 = 85. An empty input returns
		// an empty list.
		LocalDateTime from = date.toLocalDateTime(new LocalTime(0, 0, 0));
		List<AggregateSample> result = new ArrayList<>();

		LocalDateTime lastTime = null;
		float curSum = 0;
		int curCount = 0;
		// Updated only for kept samples, so zero-valued samples never affect the duplicate check.
		DateTime lastSampleTime = null;

		for (FloatSample sample : samples) {
			DateTime sampleTime = sample.toDateTime();

			// Skip samples that are not after the previous sample or where the value is zero
			if (lastSampleTime != null && !sampleTime.isAfter(lastSampleTime))
				continue;
			if (sample.getValue() == 0f) continue;

			// Minutes from 00:00 of the date to the sample's local time in its own zone.
			int minutesOfDay = Minutes.minutesBetween(from, sampleTime.toLocalDateTime())
					.getMinutes();

			// Round to 15 minutes
			minutesOfDay = Math.round(minutesOfDay / 15f) * 15;

			LocalDateTime time = from.plusMinutes(minutesOfDay);

			// Kept samples are strictly increasing, so rounded times never decrease; an equal time
			// adds to the current bucket and a later time closes it. A closed bucket always holds
			// at least one sample, so curCount is never zero here.
			if (lastTime != null && lastTime.isBefore(time)) {
				result.add(new AggregateSample(lastTime, Math.round(curSum / curCount)));
				curSum = 0;
				curCount = 0;
			}
			curSum += sample.getValue();
			curCount++;

			lastTime = time;
			lastSampleTime = sampleTime;
		}

		// Closes the last open bucket; lastTime stays null only when no sample was kept.
		if (lastTime != null)
			result.add(new AggregateSample(lastTime, Math.round(curSum / curCount)));

		return result;
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.date, job.daySample, job.intraSamples, job.animate);
	}

	/**
	 * Shared end point of both load paths. The summary value is JSON text; a parse failure is
	 * rethrown unchecked, and a missing summary gives the listener a null value.
	 */
	private void onLoadData(LocalDate date, FitbitHeartRateDaySample daySample,
			List<AggregateSample> intraSamples, boolean animate) {
		FitbitHeartRateDayValue value = null;
		if (daySample != null) {
			try {
				value = JsonMapper.parse(daySample.getValue(), FitbitHeartRateDayValue.class);
			} catch (ParseException e) {
				throw new RuntimeException("Failed to parse heart rate value: "+e.getMessage(), e);
			}
		}
		if (onLoadDataListener.onLoadData(date, value, animate)) {
			updateChartView(date, value, intraSamples, animate);
		}
	}

	private void updateChartView(LocalDate date, FitbitHeartRateDayValue value,
			List<AggregateSample> intraSamples, boolean animate) {
		Resources resources = activity.getResources();
		// Every call rebuilds all layers from scratch, so earlier layers do not pile up.
		chartView.clearLayers();

		Integer minY = null;
		Integer maxY = null;
		// A nonzero resting heart rate is included in the y range, so its line stays inside the
		// plot.
		if (value != null && value.getRestingHeartRate() != 0) {
			minY = value.getRestingHeartRate();
			maxY = value.getRestingHeartRate();
		}
		for (AggregateSample sample : intraSamples) {
			if (sample.value == 0) continue;
			if (minY == null || sample.value < minY) minY = sample.value;
			if (maxY == null || sample.value > maxY) maxY = sample.value;
		}
		// Pads the range by 5 on each side. For example, resting rate 60 with buckets from 55 to
		// 120 gives a range of 50 to 125.
		if (minY != null) {
			minY = minY - 5;
			maxY = maxY + 5;
		} else {
			// Show a default range if no samples are available
			minY = 50;
			maxY = 100;
		}

		ChartXAxisPainter xAxisPainter = new ChartXAxisPainter(activity);
		xAxisPainter.setValueLeft(0f);
		// Data x values run from 60 (00:00) to 1500 (next-day 00:00 bucket), so the axis from 0 to
		// 1680 leaves room on both sides.
		xAxisPainter.setValueRight(1680);
		((DefaultXAxisLabelPaint)xAxisPainter.getLabelPaint()).setLabelFormatter(
				new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// Converts an x value back to an hour. For example, x = 300 becomes minute 240,
				// which gives label "04".
				int minuteOfDay = ((Number)value).intValue()-XAXIS_OFFSET;
				int hour = minuteOfDay / 60;
				hour = (hour + START_HOUR) % 24;
				return String.format(Locale.US, "%02d", hour);
			}
		});
		// Places labels every 120 minutes from x = 60 to x = 1380, which gives the 12 labels 00,
		// 02, up to 22.
		for (int i=XAXIS_OFFSET; i < 24*60+XAXIS_OFFSET; i+=120) {
			xAxisPainter.addLabel(i);
		}
		chartView.setXAxisPainter(xAxisPainter);

		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		// Snaps the bottom and top of the axis to multiples of the tick interval. If the interval
		// is 20 and the range is 50 to 125, the axis runs from 40 to 140, with labels 60, 80 and
		// so on up to 140; the bottom value has no label.
		int tickValue = Math.round(AutomaticTicks.getTickInterval(minY, maxY, 5));
		int bottomValue = (int)Math.floor(minY.floatValue()/tickValue) * tickValue;
		int topValue = (int)Math.ceil(maxY.floatValue()/tickValue) * tickValue;
		yAxisPainter.setValueBottom(bottomValue);
		yAxisPainter.setValueTop(topValue);
		for (int i=bottomValue+tickValue; i <= topValue; i+=tickValue) {
			yAxisPainter.addLabel(i);
		}
		((DefaultYAxisLabelPaint)yAxisPainter.getLabelPaint()).setLabelFormatter(
				new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				int weight = ((Number)value).intValue();
				return Integer.toString(weight);
			}
		});
		yAxisPainter.setStrokeWidth(0f);
		chartView.setYAxisPainter(yAxisPainter);

		// Minor grid lines start one tick above the bottom and major lines start two ticks above
		// it, both with a step of two ticks, so they alternate: with bottom 40 and tick 20, minor
		// lines are at 60, 100, 140 and major lines at 80, 120.
		ChartGridPainter gridPainter = new ChartGridPainter(activity);
		gridPainter.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		gridPainter.setStartValue(bottomValue+tickValue);
		gridPainter.setEndValue((float)topValue);
		gridPainter.setInterval((float)tickValue*2);
		chartView.addLayer(gridPainter);

		gridPainter = new ChartGridPainter(activity);
		gridPainter.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		gridPainter.setStartValue(bottomValue+tickValue*2);
		gridPainter.setEndValue((float)topValue);
		gridPainter.setInterval((float)tickValue*2);
		chartView.addLayer(gridPainter);

		// Resting rate 0 is passed when there is no summary value.
		int restingHeartRate = 0;
		if (value != null) restingHeartRate = value.getRestingHeartRate();
		RestingHeartRatePainter restingRatePainter = new RestingHeartRatePainter(activity,
				restingHeartRate);
		chartView.addLayer(restingRatePainter);

		LocalDateTime from = date.toLocalDateTime(new LocalTime(0, 0, 0));

		List<PointF> points = new ArrayList<>();
		int minMinute = 0;
		Integer minValue = null;
		int maxMinute = 0;
		Integer maxValue = null;
		// With no buckets no line layer is added, but the touch controller still gets the empty
		// point list.
		if (!intraSamples.isEmpty()) {
			LineChartPainter intraDataLayer = new LineChartPainter(activity);
			intraDataLayer.setColor(resources.getColor(R.color.heart_rate));
			intraDataLayer.setLineWidth(heartLineWidth);
			intraDataLayer.setMarkerWidth(0f);

			for (AggregateSample sample : intraSamples) {
				if (sample.value <= 0) continue;
				int minuteOfDay =
						Minutes.minutesBetween(from, sample.time).getMinutes() + XAXIS_OFFSET;
				points.add(new PointF(minuteOfDay, sample.value));
				// The strict comparisons keep the earliest bucket when several share the minimum
				// or the maximum.
				if (minValue == null || sample.value < minValue) {
					minValue = sample.value;
					minMinute = minuteOfDay;
				}
				if (maxValue == null || sample.value > maxValue) {
					maxValue = sample.value;
					maxMinute = minuteOfDay;
				}
			}
			intraDataLayer.setValues(points);
			chartView.addLayer(intraDataLayer);
		}

		touchController.updateChartView(from, points);

		// Overlay layer for minimum and maximum for the heart rate.
		HeartRateDayMinMaxLayer minMaxLayer = new HeartRateDayMinMaxLayer(activity);
		// Points are set only if at least one bucket was drawn; otherwise the min/max layer is
		// added without points.
		if (minValue != null) minMaxLayer.setMinPoint(new PointF(minMinute, minValue));
		if (maxValue != null) minMaxLayer.setMaxPoint(new PointF(maxMinute, maxValue));
		chartView.addLayer(minMaxLayer);

		// Layer for detailed view on touch
		chartView.addLayer(touchController.getDetailLayer());

		if (animate) {
			chartView.startAnimation();
		}
	}

	/**
	 * The cast is valid because updateData only ever pairs this listener with an
	 * UpdateRemoteDataJob; error handling comes from the adapter.
	 */
	private class UpdateRemoteDataListener extends
			R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}

	/**
	 * Carries the request inputs and, once run, the loaded results back to the success listener;
	 * the returned job result itself is null and unused.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate date;
		private boolean animate;
		private FitbitHeartRateDaySample daySample = null;
		private List<AggregateSample> intraSamples;

		public UpdateRemoteDataJob(LocalDate date, boolean animate) {
			// Uses the base URL, user and token captured by the outer constructor.
			super(r2d2BaseUrl, user, token);
			this.date = date;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String uid)
				throws R2D2ClientException, HttpClientException, ParseException, IOException {
			runUpdateRemoteData(this, client);
			return null;
		}
	}

	private class UpdateLocalDataListener extends
			DatabaseJobErrorAdapter<Object> {
		public UpdateLocalDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onUpdateLocalData((UpdateLocalDataJob)job);
		}
	}

	/**
	 * Local counterpart of UpdateRemoteDataJob; runDatabaseJob ignores its project and user
	 * parameters, and runUpdateLocalData uses the outer fields instead.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private LocalDate date;
		private boolean animate;
		private FitbitHeartRateDaySample daySample = null;
		private List<AggregateSample> intraSamples;

		public UpdateLocalDataJob(LocalDate date, boolean animate) {
			super(project, user);
			this.date = date;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project, String user)
				throws DatabaseException {
			runUpdateLocalData(this, conn);
			return null;
		}
	}

	/**
	 * One 15-minute bucket: its rounded start time and the rounded average of its samples.
	 */
	private static class AggregateSample {
		public LocalDateTime time;
		public int value;

		public AggregateSample(LocalDateTime time, int value) {
			this.time = time;
			this.value = value;
		}
	}
}
