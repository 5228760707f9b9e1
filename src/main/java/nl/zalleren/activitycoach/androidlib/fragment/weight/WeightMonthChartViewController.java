/*
 * Loads one month of weight data for a chart and draws it on a ChartView. updateData picks the
 * source: months starting more than 30 days before the local window go to a remote R2D2 client
 * job, and all others go to a local database job. Each job fills its own currentWeight and
 * monthValues fields on the job thread, and its paired listener's onSuccess passes them to
 * onLoadData. onLoadData asks the OnLoadDataListener, and only if it returns true rebuilds every
 * chart layer. Project, user, token, base URL and pixel widths are read once in the constructor
 * and shared by all later jobs.
 */
package nl.zalleren.activitycoach.androidlib.fragment.weight;

import android.graphics.PointF;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.fragment.general.MonthChartProperties;
import nl.zalleren.activitycoach.androidlib.fragment.general.WeekGridPainter;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.ProjectViewUtils;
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
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.model.weight.ManualWeightTable;
import nl.zalleren.r2d2.client.sensor.nokia.api.NokiaMeasureAttribution;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSample;
import nl.zalleren.r2d2.client.sensor.nokiascale.WithingsWeightSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Loads the weight data for a month chart (either from local or remote data,
 * depending on the requested month), passes it to the OnLoadDataListener and
 * updates the chart view if the listener accepts the data.
 */
public class WeightMonthChartViewController {
	/**
	 * Added to every plotted y value, the axis top, the labels and the grid starts, and subtracted
	 * again in formatYAxisValue. A weight of 72.4 is drawn at 74.4, and the label placed at 72
	 * reads round(72 - 2) = 70.
	 */
	private static final float YAXIS_START = 2.0f;
	/**
	 * Day index i is drawn at x = i + 0.5, so the first day of the month sits at 0.5.
	 */
	private static final float XAXIS_OFFSET = 0.5f;
	private static final float WEIGHT_LINE_WIDTH = 1.0f;
	private static final float MARKER_WIDTH = 5.0f;
	/**
	 * Centre of the y range when the month has no weights; with the margin the axis runs from 55
	 * to 75.
	 */
	private static final int DEFAULT_AVG_Y = 65;
	/**
	 * Distance kept below and above the rounded average; twice this, 20, is also the smallest
	 * height the y range may have.
	 */
	private static final int DEFAULT_Y_MARGIN = 10;

	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;
	private ChartView chartView;
	/**
	 * These four widths are pixel values converted once in the constructor from scaled sizes.
	 */
	private float weightLineWidth;
	private float markerWidth;
	private float majorGridWidth;
	private float minorGridWidth;
	private OnLoadDataListener onLoadDataListener;

	/**
	 * @param activity the app main activity
	 * @param fragment the app fragment
	 * @param chartView the chart view
	 * @param onLoadDataListener the load data listener that will receive the
	 * loaded values
	 */
	public WeightMonthChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;
		// The fields above are already assigned when this throws; the check runs before AppState
		// is read, where getProject() is dereferenced.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");
		}
		// Read only once, so jobs posted later use the project, user and token as they were at
		// construction.
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
		ScaledViewUtils viewUtils = new ScaledViewUtils(activity);
		weightLineWidth = viewUtils.sizeScaledToPx(WEIGHT_LINE_WIDTH);
		markerWidth = viewUtils.sizeScaledToPx(MARKER_WIDTH);
		majorGridWidth = viewUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH);
		minorGridWidth = viewUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH);
	}

	/**
	 * Updates the chart with new data.
	 *
	 * @param month the month to update the chart to
	 * @param chartWindowBegin the date from which local data is stored on the
	 * phone. Requesting a month that starts more than 30 days before this date
	 * will load data from the server.
	 * @param animate whether the chart should be updated with animation
	 */
	public void updateData(LocalDate month, LocalDate chartWindowBegin, boolean animate) {
		// The month is treated as its first day throughout. If the first of the month lies more
		// than 30 days before chartWindowBegin, the data is fetched from the server; otherwise it
		// is read from the phone's database.
		if (month.isBefore(chartWindowBegin.minusDays(30))) {
			// Each job is posted with a matching listener whose onSuccess casts the job back to
			// read its results.
			fragment.postR2D2ClientJob(new UpdateRemoteDataJob(month, animate),
					new UpdateRemoteDataListener());
		} else {
			fragment.postDatabaseJob(new UpdateLocalDataJob(month, animate),
					new UpdateLocalDataListener());
		}
	}

	//region LOAD LOCAL DATA

	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection dbConn) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(dbConn, project);

		// Get current weight
		job.currentWeight = getCurrentWeight(db);

		// Get monthly weight
		LocalDateTime start = job.month.toLocalDateTime(new LocalTime(0, 0, 0));
		// The range is [start, end): GreaterEqual on the first instant of the month and LessThan
		// on the first instant of the next. The fixed-width timestamp format makes string order
		// match time order.
		LocalDateTime end = start.plusMonths(1);
		ManualWeightTable manualTable = new ManualWeightTable();
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						start.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// Ascending utcTime puts the newest sample last, which getDayWeight relies on when it
		// takes the last manual sample.
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		List<IntSample> manualSamples = db.select(manualTable, criteria, 0,
				sort);
		List<WithingsWeightSample> withingsSamples = db.select(withingsTable,
				criteria, 0, sort);
		// Turns the two sample lists into one weight per day of the month, 0 where a day has none.
		job.monthValues = getMonthValues(job.month, manualSamples,
				withingsSamples);
	}

	/**
	 * Finds the latest day with a manual sample or a qualifying scale sample, reloads all of that
	 * day's samples and reduces them with getDayWeight. Returns 0 when neither table has a sample
	 * for the user.
	 */
	private int getCurrentWeight(Database db) throws DatabaseException {
		LocalDate lastDay = getLastWeightDate(getLastManualSample(db),
				getLastScaleSample(db));
		if (lastDay == null) return 0;

		ManualWeightTable manualTable = new ManualWeightTable();
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		LocalDateTime start = lastDay.toLocalDateTime(new LocalTime(0, 0, 0));
		LocalDateTime end = start.plusDays(1);
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						start.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						end.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", true)
		};
		List<IntSample> manualSamples = db.select(manualTable, criteria, 0,
				sort);
		List<WithingsWeightSample> withingsSamples = db.select(withingsTable,
				criteria, 0, sort);
		return WeightUtils.getDayWeight(manualSamples, withingsSamples);
	}

	/**
	 * Newest manual sample for the user, by utcTime descending.
	 */
	private IntSample getLastManualSample(Database db) throws DatabaseException {
		ManualWeightTable table = new ManualWeightTable();
		DatabaseCriteria criteria = new DatabaseCriteria.Equal("user", user);
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", false)
		};
		return db.selectOne(table, criteria, sort);
	}

	private WithingsWeightSample getLastScaleSample(Database db)
			throws DatabaseException {
		WithingsWeightSampleTable table = new WithingsWeightSampleTable();
		// Only scale samples attributed to the user, to an ambiguous capture or to manual entry
		// count when looking for the latest weight day; other attributions are skipped.
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.Or(
						new DatabaseCriteria.Equal("weightAttrib",
								NokiaMeasureAttribution.CAPTURE_USER.toString()),
						new DatabaseCriteria.Equal("weightAttrib",
								NokiaMeasureAttribution.CAPTURE_USER_2.toString()),
						new DatabaseCriteria.Equal("weightAttrib",
								NokiaMeasureAttribution.CAPTURE_AMBIGUOUS.toString()),
						new DatabaseCriteria.Equal("weightAttrib",
								NokiaMeasureAttribution.MANUAL.toString())));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("utcTime", false)
		};
		return db.selectOne(table, criteria, sort);
	}

	/**
	 * Runs from UpdateLocalDataListener.onSuccess after the job has filled its fields.
	 */
	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.month, job.currentWeight, job.monthValues, job.animate);
	}

	//endregion

	//region LOAD REMOTE DATA

	private void runUpdateRemoteData(UpdateRemoteDataJob job,
			R2D2Client client) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		// Get current weight
		job.currentWeight = getCurrentWeight(client);

		// Get monthly weight
		LocalDate start = job.month;
		// Same month span as the local path, but passed to the server as LocalDate bounds instead
		// of timestamp criteria.
		LocalDate end = start.plusMonths(1);
		ManualWeightTable manualTable = new ManualWeightTable();
		List<IntSample> manualSamples = client.getRecords(project,
				manualTable.getName(), user, start, end,
				manualTable.getDataClass(), false);
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		List<WithingsWeightSample> withingsSamples = client.getRecords(project,
				withingsTable.getName(), user, start, end,
				withingsTable.getDataClass(), false);
		job.monthValues = getMonthValues(job.month, manualSamples,
				withingsSamples);
	}

	/**
	 * Remote counterpart of the database version: same choice of the latest day, then that day's
	 * samples from lastDay to lastDay + 1 are fetched and reduced with getDayWeight.
	 */
	private int getCurrentWeight(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		LocalDate lastDay = getLastWeightDate(getLastManualSample(client),
				getLastScaleSample(client));
		if (lastDay == null) return 0;

		ManualWeightTable manualTable = new ManualWeightTable();
		WithingsWeightSampleTable withingsTable =
				new WithingsWeightSampleTable();
		List<IntSample> manualSamples = client.getRecords(project,
				manualTable.getName(), user, lastDay, lastDay.plusDays(1),
				manualTable.getDataClass(), false);
		List<WithingsWeightSample> withingsSamples = client.getRecords(project,
				withingsTable.getName(), user, lastDay, lastDay.plusDays(1),
				withingsTable.getDataClass(), false);
		return WeightUtils.getDayWeight(manualSamples, withingsSamples);
	}

	private IntSample getLastManualSample(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		ManualWeightTable table = new ManualWeightTable();
		return client.getLastRecord(project, table.getName(), user,
				table.getDataClass(), false);
	}

	private WithingsWeightSample getLastScaleSample(R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		WithingsWeightSampleTable table = new WithingsWeightSampleTable();
		// Same attribution filter as the database query; the user is not part of the criteria here
		// because it is passed to getLastRecord as its own argument.
		DatabaseCriteria criteria = new DatabaseCriteria.Or(
				new DatabaseCriteria.Equal("weightAttrib",
						NokiaMeasureAttribution.CAPTURE_USER.toString()),
				new DatabaseCriteria.Equal("weightAttrib",
						NokiaMeasureAttribution.CAPTURE_USER_2.toString()),
				new DatabaseCriteria.Equal("weightAttrib",
						NokiaMeasureAttribution.CAPTURE_AMBIGUOUS.toString()),
				new DatabaseCriteria.Equal("weightAttrib",
						NokiaMeasureAttribution.MANUAL.toString()));
		return client.getLastRecord(project, table.getName(), user, criteria,
				null, table.getDataClass(), false);
	}

	/**
	 * Runs from UpdateRemoteDataListener.onSuccess after the job has filled its fields.
	 */
	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.month, job.currentWeight, job.monthValues, job.animate);
	}

	//endregion

	//region NON-DATABASE FUNCTIONS

	private LocalDate getLastWeightDate(IntSample lastManualSample,
			WithingsWeightSample lastScaleSample) {
		// Returns the calendar date of whichever sample is later, or null when both are missing.
		// When both fall on the same day the manual date is returned, which is the same date.
		if (lastManualSample == null && lastScaleSample == null) return null;
		if (lastManualSample == null) {
			return lastScaleSample.toLocalDateTime().toLocalDate();
		}
		if (lastScaleSample == null) {
			return lastManualSample.toLocalDateTime().toLocalDate();
		}
		LocalDate manualDate = lastManualSample.toLocalDateTime().toLocalDate();
		LocalDate scaleDate =
				lastScaleSample.toLocalDateTime().toLocalDate();
		if (scaleDate.isAfter(manualDate)) return scaleDate;
		return manualDate;
	}

	/**
	 * Buckets samples by day of month and reduces each bucket with getDayWeight. Every sample must
	 * fall within the month, because its day offset is used as a list index.
	 */
	private int[] getMonthValues(LocalDate month,
			List<IntSample> manualSamples,
			List<WithingsWeightSample> withingsSamples) {
		List<List<IntSample>> manualDays = new ArrayList<>();
		List<List<WithingsWeightSample>> withingsDays = new ArrayList<>();
		// Number of days in the month, from 28 to 31; one bucket and one result entry per day.
		int days = month.dayOfMonth().withMaximumValue().getDayOfMonth();
		for (int i=1; i<=days; i++) {
			manualDays.add(new ArrayList<IntSample>());
			withingsDays.add(new ArrayList<WithingsWeightSample>());
		}
		for (IntSample sample : manualSamples) {
			LocalDate sampleDay = sample.toLocalDateTime().toLocalDate();
			// Offset from the first of the month: a sample on the 5th lands in bucket 4.
			int i = Days.daysBetween(month, sampleDay).getDays();
			manualDays.get(i).add(sample);
		}
		for (WithingsWeightSample sample : withingsSamples) {
			LocalDate sampleDay = sample.toLocalDateTime().toLocalDate();
			int i = Days.daysBetween(month, sampleDay).getDays();
			withingsDays.get(i).add(sample);
		}

		// Days without samples stay 0, which the chart code treats as no measurement.
		int[] values = new int[days];
		for (int i=0; i<days; i++) {
			values[i] = WeightUtils.getDayWeight(manualDays.get(i),
					withingsDays.get(i));
		}
		return values;
	}

	private void onLoadData(LocalDate month, int currentWeight,
			int[] monthValues, boolean animate) {
		// The listener can veto the update, for example when the result arrives for a month that
		// is no longer wanted; the chart then stays unchanged.
		if (onLoadDataListener.onLoadData(month, currentWeight, monthValues,
				animate)) {
			updateChartView(month, monthValues, animate);
		}
	}

	private void updateChartView(LocalDate month, int[] monthValues,
			boolean animate) {
		// Clearing first keeps repeated updates from stacking layers on the previous month's
		// chart.
		chartView.clearLayers();
		int textColor = ProjectViewUtils.getProjectColor(activity,
				"widget_text");

		// Create month chart properties
		MonthChartProperties properties = new MonthChartProperties(activity,
				month);
		chartView.setXAxisPainter(properties.getXAxis());

		// Determine y-axis range
		float min = 0;
		float max = 0;
		float sum = 0;
		int numResults = 0;
		for (int monthValue : monthValues) {
			// Zero means no weight for that day and is left out of min, max and average. min == 0
			// also marks that no value has been seen yet, so the first real value sets both min
			// and max.
			if (monthValue == 0) continue;
			// Stored weights are divided by 1000 to give the kilogram values shown on the axis.
			float value = monthValue / 1000f;
			if (min == 0) {
				min = value;
				max = value;
			} else if (value < min) {
				min = value;
			} else if (value > max) {
				max = value;
			}
			sum += value;
			numResults++;
		}
		int yBottom, yTop;
		// min is still 0 only when every day was 0, so the default range of 55 to 75 is used.
		if (min == 0) {
			// No measurements
			yBottom = DEFAULT_AVG_Y - DEFAULT_Y_MARGIN;
			yTop = DEFAULT_AVG_Y + DEFAULT_Y_MARGIN;
		} else {
			// Average rounded to the nearest multiple of 5. With 72.4, 74.0 and 73.1 the average
			// is 73.17, 73.17 / 5 = 14.63 rounds to 15, giving 75, so the range starts as 65 to
			// 85.
			int yAvg = Math.round(sum / numResults / 5f) * 5;
			yBottom = yAvg - DEFAULT_Y_MARGIN;
			yTop = yAvg + DEFAULT_Y_MARGIN;
			// Extends the range outward to the multiple of 5 that still covers the extremes: a
			// minimum of 61.3 gives floor(12.26) * 5 = 60.
			if (min < yBottom) yBottom = (int)Math.floor(min / 5f) * 5;
			if (max > yTop) yTop = (int)Math.ceil(max / 5f) * 5;
			// Clamp at 0, then restore the minimum height of 20 by raising the top.
			if (yBottom < 0) yBottom = 0;
			if (yTop - yBottom < 2 * DEFAULT_Y_MARGIN) {
				yTop = yBottom + 2 * DEFAULT_Y_MARGIN;
			}
		}

		// Create y-axis; values are shifted up by YAXIS_START above the bottom
		ChartYAxisPainter yAxis;
		yAxis = new ChartYAxisPainter(activity);
		yAxis.setValueBottom(yBottom);
		// Only the top is shifted, so the axis keeps YAXIS_START units of space below the lowest
		// label.
		yAxis.setValueTop(yTop + YAXIS_START);
		yAxis.setStrokeWidth(0);

		// Set y-axis label formatter
		DefaultYAxisLabelPaint yAxisLabelPaint =
				(DefaultYAxisLabelPaint)yAxis.getLabelPaint();
		yAxisLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// Labels are added as float values below, so the value arrives as a Float.
				return formatYAxisValue(((Float)value).floatValue());
			}
		});
		// One label per 5 kg, each shifted. For 65 to 85 the labels sit at 67 to 87 and read 65 to
		// 85.
		for (int i=yBottom; i<=yTop; i+=5) {
			yAxis.addLabel(i + YAXIS_START);
		}
		yAxisLabelPaint.getPaint().setColor(textColor);
		chartView.setYAxisPainter(yAxis);

		// Create y-axis major grid layer
		int startMajor;
		if (yBottom % 10 == 0) {
			startMajor = yBottom;
		} else {
			startMajor = yBottom + 5;
		}
		ChartGridPainter majorGridPainter = new ChartGridPainter(activity);
		majorGridPainter.setStartValue(startMajor + YAXIS_START);
		majorGridPainter.setInterval(10);
		majorGridPainter.setStrokeWidth(majorGridWidth);
		chartView.addLayer(majorGridPainter);

		// Create y-axis minor grid layer
		int startMinor;
		if (yBottom % 10 == 0) {
			startMinor = yBottom + 5;
		} else {
			startMinor = yBottom;
		}
		ChartGridPainter minorGridPainter = new ChartGridPainter(activity);
		minorGridPainter.setStartValue(startMinor + YAXIS_START);
		minorGridPainter.setInterval(10);
		minorGridPainter.setStrokeWidth(minorGridWidth);
		chartView.addLayer(minorGridPainter);

		// Add week grid
		chartView.addLayer(new WeekGridPainter(activity,
				properties.getLabels()));

		// Create chart layer for weight (if available)
		List<PointF> weightPoints = new ArrayList<>();
		for (int i=0; i<monthValues.length; i++) {
			// Days without weight are left out rather than plotted at 0, so the line joins only
			// measured days.
			if (monthValues[i] == 0) continue;
			weightPoints.add(new PointF(i + XAXIS_OFFSET,
					monthValues[i] / 1000f + YAXIS_START));
		}
		// No line layer is added when the month has no measurements; the grids are still drawn.
		if (!weightPoints.isEmpty()) {
			LineChartPainter lineChartPainter =
					new LineChartPainter(activity);
			lineChartPainter.setColor(ProjectViewUtils.getProjectColor(
					activity, "highlight_blue"));
			lineChartPainter.setLineWidth(weightLineWidth);
			lineChartPainter.setMarkerWidth(markerWidth);
			lineChartPainter.setValues(weightPoints);
			chartView.addLayer(lineChartPainter);
		}

		// Start or stop chart animation
		if (animate) {
			chartView.startAnimation();
		} else {
			chartView.stopAnimation();
		}
	}

	/**
	 * Undoes the YAXIS_START shift, rounds to whole kilograms and inserts the number into the
	 * localized "weight_kg" format string.
	 */
	private String formatYAxisValue(float value) {
		return String.format(I18n.ts(activity, "weight_kg"),
				Math.round(value - YAXIS_START));
	}

	//endregion

	public interface OnLoadDataListener {
		/**
		 * Called when new chart data is available.
		 *
		 * @param month the chart month
		 * @param currentWeight the weight on the last day that has a weight
		 * sample. If no weight samples are available, contains 0.
		 * @param monthValues the weight for the days in the chart month.
		 * Contains an entry even if no weight is available, so if no weight is
		 * available the value is 0.
		 * @param animate whether the chart should be animated on update
		 * @return true if the month chart should be updated, or false if the
		 * result should be discarded
		 */
		boolean onLoadData(LocalDate month, int currentWeight,
				int[] monthValues, boolean animate);
	}

	//region DATABASE JOBS AND LISTENERS

	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		/**
		 * Written by runUpdateLocalData on the job thread and read by onUpdateLocalData; the job
		 * object carries the results from one to the other.
		 */
		private int currentWeight;
		private int[] monthValues;
		private LocalDate month;
		private boolean animate;

		public UpdateLocalDataJob(LocalDate month, boolean animate) {
			super(WeightMonthChartViewController.this.project,
					WeightMonthChartViewController.this.user);
			this.month = month;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String userId) throws DatabaseException {
			// The result is null; the values travel in this job's fields instead.
			runUpdateLocalData(this, connection);
			return null;
		}
	}

	/**
	 * Only success is overridden; failures are left to the inherited error adapter, which is given
	 * the activity.
	 */
	private class UpdateLocalDataListener extends DatabaseJobErrorAdapter<Object> {
		public UpdateLocalDataListener() {
			super(WeightMonthChartViewController.this.activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// The cast holds because this listener is only posted together with an
			// UpdateLocalDataJob.
			onUpdateLocalData((UpdateLocalDataJob)job);
		}
	}

	//endregion

	//region REMOTE DATA JOBS AND LISTENERS

	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		/**
		 * Filled by runUpdateRemoteData and read by onUpdateRemoteData, as in the local job.
		 */
		private int currentWeight;
		private int[] monthValues;
		private LocalDate month;
		private boolean animate;

		public UpdateRemoteDataJob(LocalDate month, boolean animate) {
			// Uses the base URL, user and token captured at construction.
			super(WeightMonthChartViewController.this.r2d2BaseUrl,
					WeightMonthChartViewController.this.user,
					WeightMonthChartViewController.this.token);
			this.month = month;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String userid)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException {
			runUpdateRemoteData(this, client);
			return null;
		}
	}

	private class UpdateRemoteDataListener extends
			R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(WeightMonthChartViewController.this.activity);
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			// The cast holds because this listener is only posted together with an
			// UpdateRemoteDataJob.
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}

	//endregion
}
