/*
 * Loads one week of daily resting heart rates and draws them as a line chart in a ChartView.
 * updateData picks a source: a local database job when the requested week is the week of the
 * selected day, and a remote R2D2 client job for any other week. Each job stores its samples on
 * itself, and its listener's onSuccess hands them to onLoadData. onLoadData fills a seven-slot
 * array indexed by day offset from the week start and asks the OnLoadDataListener whether to
 * redraw. If it returns true, updateChartView rebuilds the axes, grids, heart rate line and touch
 * detail layer. Project, user, token and base URL are read once, at construction.
 */
package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

import android.content.res.Resources;
import android.graphics.PointF;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.exception.DatabaseException;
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
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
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
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitHeartRateDayValue;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class HeartRateWeekChartViewController {
	/**
	 * Both widths are in scaled units and are converted to pixels once in the constructor.
	 */
	private static final float MARKER_WIDTH = 5f;
	private static final float HEART_LINE_WIDTH = 1f;
	/**
	 * Day i is plotted at x = i + 0.5, so each point and label sits in the middle of its one-unit
	 * slot of the 0 to 7 x range; the touch controller gets the same offset so its hit areas line
	 * up.
	 */
	private static final float XAXIS_OFFSET = 0.5f;

	public interface OnLoadDataListener {
		/**
		 * Invoked when chart data has been loaded.
		 * @param week the first day of the week that was just loaded; the data
		 * is always for a week
		 * @param data the resting heart rates per day, starting from day 0 (the
		 * first day of the week)
		 * @param animate whether to animate the chart
		 * @return whether to update the chart view
		 */
		boolean onLoadData(LocalDate week, int[] data, boolean animate);
	}

	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private HeartRateDetailTouchController touchController;
	private ChartView chartView;
	private ScaledViewUtils scaleUtils;
	private float heartLineWidth;
	private float markerWidth;
	private OnLoadDataListener onLoadDataListener;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;
	private ChartValueFormatter dayLabelFormatter;

	public HeartRateWeekChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;
		// Fields are assigned before this check, but the project code and credentials are only
		// read from AppState after it passes.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");
		}
		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
		scaleUtils = new ScaledViewUtils(activity);
		heartLineWidth = scaleUtils.sizeScaledToPx(HEART_LINE_WIDTH);
		markerWidth = scaleUtils.sizeScaledToPx(MARKER_WIDTH);
		final I18nDateFormatter format = new I18nDateFormatter(activity,
				"EEE");
		// Only the weekday name matters (format "EEE"), so the date is built in the current week.
		// For label x = 2.5, round(2.0) + 1 = 3, Joda's day-of-week for Wednesday; today minus
		// (todayDayOfWeek - 3) days is this week's Wednesday.
		dayLabelFormatter = new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				float doubleValue = (Float)value;
				int floatValue = Math.round(doubleValue - 0.5f) + 1;
				LocalDate week = new LocalDate();
				int weekDay = week.getDayOfWeek();
				LocalDate date = week.minusDays(weekDay - floatValue);
				return format.format(date).toUpperCase();
			}
		};
		// The touch controller keeps its own copy of the week's data, passed in updateChartView,
		// and supplies the selection layer drawn on top.
		touchController = new HeartRateDetailTouchController(activity,
				chartView, XAXIS_OFFSET);
	}

	/**
	 * Update the chart data.
	 * @param week the first day of the week to load
	 * @param selectedDay the day that has been selected by the user,
	 * which determines whether to retrieve the data locally
	 * @param animate whether to animate the chart
	 */
	public void updateData(LocalDate week, LocalDate selectedDay,
			boolean animate) {
		// Moves back to the Monday of the selected day's week, since Joda numbers Monday as 1; for
		// a Thursday (4) this subtracts 3 days.
		LocalDate selectedWeek = selectedDay.minusDays(selectedDay.getDayOfWeek() -
				1);
		// Amounts to "week differs from selectedWeek": only the selected day's week is read from
		// the local database, and every other week is fetched from the server.
		if (week.isBefore(selectedWeek) || week.isAfter(selectedWeek)) {
			fragment.postR2D2ClientJob(new UpdateRemoteDataJob(week, animate),
					new UpdateRemoteDataListener());
		} else {
			fragment.postDatabaseJob(new UpdateLocalDataJob(week, animate),
					new UpdateLocalDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection c) throws DatabaseException {
		// Selects this user's samples whose localTime lies in [week 00:00, week + 7 days 00:00).
		// Times are compared as fixed-width ISO strings, which sort in time order, and results
		// come back ascending by localTime.
		Database d = DatabaseLoader.initSampleDatabase(c, project);
		LocalDateTime dateTime1 = job.week.toLocalDateTime(new LocalTime(0, 0,
				0));
		LocalDateTime dateTime2 = job.week.plusDays(7).toLocalDateTime(
				new LocalTime(0, 0, 0));
		DatabaseCriteria cr = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime", dateTime1.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime", dateTime2.toString(
						"yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("localTime", true)
		};
		job.samples = d.select(new FitbitHeartRateDaySampleTable(), cr, 0,
				sort);
	}

	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.week, job.samples, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job, R2D2Client c)
			throws R2D2ClientException, HttpClientException,
			ParseException, IOException {
		FitbitHeartRateDaySampleTable table =
				new FitbitHeartRateDaySampleTable();
		// Fetches the same heart rate day table remotely for the seven days starting at the job's
		// week, decoded into the table's data class.
		job.samples = c.getRecords(project, table.getName(), user,
				job.week, job.week.plusDays(7), table.getDataClass(), false);
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.week, job.samples, job.animate);
	}

	/**
	 * Runs on the listener's onSuccess for either source, so both paths share this conversion.
	 */
	private void onLoadData(LocalDate week, List<FitbitHeartRateDaySample> samples,
			boolean animate) {
		// Days without a sample stay 0, which updateChartView treats as "no value". If two samples
		// fall on the same day, the later one in the list overwrites the earlier.
		int[] data = new int[7];
		for (FitbitHeartRateDaySample sample : samples) {
			Days d = Days.daysBetween(week, sample.toLocalDateTime()
					.toLocalDate());
			FitbitHeartRateDayValue value;
			try {
				value = JsonMapper.parse(sample.getValue(),
						FitbitHeartRateDayValue.class);
			} catch (ParseException e) {
				// A malformed value turns into an unchecked exception, so the whole update stops
				// and no chart is drawn.
				throw new RuntimeException("Failed to parse heart rate value: " +
						e.getMessage());
			}
			data[d.getDays()] = value.getRestingHeartRate();
		}
		// The listener decides whether the chart is redrawn; the array passed to it is the one
		// drawn.
		if (onLoadDataListener.onLoadData(week, data, animate)) {
			updateChartView(week, data, animate);
		}
	}

	private void updateChartView(LocalDate week, int[] data, boolean animate) {
		Resources res = activity.getResources();
		touchController.updateChartView(week, data);
		// All layers are rebuilt from scratch on every update; the order of addLayer calls below
		// is the drawing order.
		chartView.clearLayers();

		// Calculate X- and Y-axis
		Integer valueBottom = null;
		Integer valueTop = null;
		for (int value : data) {
			if (value == 0) {
				continue;
			}
			if (valueBottom == null || value < valueBottom) {
				valueBottom = value;
			}
			if (valueTop == null || value > valueTop) {
				valueTop = value;
			}
		}
		if (valueBottom == null) {
			valueBottom = 50;
			valueTop = 100;
		} else {
			valueBottom -= 4;
			valueTop += 2;
			valueTop = valueTop + (valueTop - valueBottom);
		}

		// Construct X-axis
		ChartXAxisPainter xAxis = new ChartXAxisPainter(activity);
		xAxis.setValueLeft(0f);
		xAxis.setValueRight(7f);
		DefaultXAxisLabelPaint xAxisLabelPaint =
				(DefaultXAxisLabelPaint) xAxis.getLabelPaint();
		xAxisLabelPaint.setLabelFormatter(dayLabelFormatter);
		for (int i = 0; i < 7; i++) {
			xAxis.addLabel(i + XAXIS_OFFSET);
		}
		xAxisLabelPaint.getPaint().setTypeface(ResourcesCompat.getFont(activity,
				R.font.oswald_semibold));
		chartView.setXAxisPainter(xAxis);

		// Construct Y-axis
		ChartYAxisPainter yAxis = new ChartYAxisPainter(activity);
		// Asks AutomaticTicks for an interval aiming at about four ticks, then rounds it to a
		// whole number because the bounds, labels and grid below use integer steps.
		float interval = AutomaticTicks.getTickInterval(valueBottom, valueTop,
				4);
		interval = Math.round(interval);
		int bottomFloor = valueBottom.intValue();
		// Snaps the bounds outward to multiples of the interval: with interval 10, bottom 56
		// becomes floor(5.6) * 10 = 50 and top 88 becomes ceil(8.8) * 10 = 90.
		int bottomInt = (int)Math.floor(bottomFloor / interval) * (int)interval;
		int topFloor = valueTop.intValue();
		int topInt = (int)Math.ceil(topFloor / interval) * (int)interval;
		yAxis.setValueBottom(bottomInt);
		yAxis.setValueTop(topInt);
		// Labels start one interval above the bottom, so the bottom edge stays unlabeled; the
		// example gives 60, 70, 80, 90.
		for (int pos = bottomInt + (int)interval; pos <= topInt; pos +=
				(int)interval) {
			yAxis.addLabel(pos);
		}
		DefaultYAxisLabelPaint yAxisLabelPaint = (DefaultYAxisLabelPaint)
				yAxis.getLabelPaint();
		yAxisLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return Integer.toString(((Number)value).intValue());
			}
		});
		yAxis.setStrokeWidth(0f);
		chartView.setYAxisPainter(yAxis);

		// Construct grid
		ChartGridPainter verticalGrid = new ChartGridPainter(activity);
		verticalGrid.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MINOR_GRID_WIDTH));
		verticalGrid.setStartValue(bottomInt + (int)interval);
		verticalGrid.setEndValue(topInt);
		verticalGrid.setInterval((int)interval * 2);
		chartView.addLayer(verticalGrid);
		ChartGridPainter boldGrid = new ChartGridPainter(activity);
		boldGrid.setStrokeWidth(scaleUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		boldGrid.setStartValue(bottomInt + (int)interval * 2);
		boldGrid.setEndValue(topInt);
		boldGrid.setInterval((int)interval * 2);
		chartView.addLayer(boldGrid);

		List<PointF> values = new ArrayList<>();
		// Zero days are skipped, so the line joins only measured days. If no day has data, no line
		// layer is added.
		for (int i = 0; i < data.length; i++) {
			if (data[i] == 0) {
				continue;
			}
			values.add(new PointF((float)i + XAXIS_OFFSET, data[i]));
		}
		if (!values.isEmpty()) {
			LineChartPainter chartPainter = new LineChartPainter(activity);
			chartPainter.setColor(res.getColor(R.color.resting_heart_rate));
			chartPainter.setLineWidth(heartLineWidth);
			chartPainter.setMarkerWidth(markerWidth);
			chartPainter.setValues(values);
			chartView.addLayer(chartPainter);
		}

		// Display day selection (last, because it's drawn on top)
		chartView.addLayer(touchController.getDetailLayer());

		// Runs after all layers are in place, so the animation covers the complete new chart.
		if (animate) {
			chartView.startAnimation();
		}
	}

	/**
	 * Carries week and animate into the background job and the loaded samples back out. The
	 * returned result is always null; the listener reads the samples from the job itself.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private List<FitbitHeartRateDaySample> samples;
		private LocalDate week;
		private boolean animate;

		public UpdateLocalDataJob(LocalDate week, boolean animate) {
			super(project, user);
			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection c,
				String project, String user) throws DatabaseException {
			runUpdateLocalData(this, c);
			return null;
		}
	}

	/**
	 * Only success is handled here; error handling comes from DatabaseJobErrorAdapter, given the
	 * activity. The cast holds because this listener is only posted with an UpdateLocalDataJob.
	 */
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
	 * Remote counterpart of UpdateLocalDataJob, built with the base URL, user and token captured
	 * in the constructor.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private List<FitbitHeartRateDaySample> samples;
		private LocalDate week;
		private boolean animate;

		public UpdateRemoteDataJob(LocalDate week, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client c, String user)
				throws R2D2ClientException, HttpClientException,
				ParseException, IOException {
			runUpdateRemoteData(this, c);
			return null;
		}
	}

	/**
	 * Same pattern as UpdateLocalDataListener; errors go to R2D2ClientJobErrorAdapter with the
	 * activity.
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
}
