/*
 * Loads one day's main Fitbit sleep sample and rebuilds a chart view around it. updateData picks a
 * local database job or a remote R2D2 job by date and posts it through the fragment. The job fills
 * its own sample field on the worker. The paired listener's onSuccess then passes the job's date,
 * sample and animate flag to onLoadData. If the listener agrees, updateChartView clears the chart
 * and installs the axes, the grid and a SleepDayChartPainter layer. The project, user, token and
 * base URL captured in the constructor are shared by both job kinds.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import android.graphics.Color;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.DataSourceType;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ScreenManager;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ActivityCoachChartUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartYAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultXAxisLabelPaint;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.DefaultYAxisLabelPaint;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitSleepSampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;

/**
 * A controller for a {@link ChartView} configured for displaying Fitbit sleep
 * data.
 */
public class SleepDayChartViewController {
	public interface OnLoadDataListener {
		/**
		 * Invoked when loading data, when the activity is ready to view the
		 * data. If the method returns <code>false</code>, the activity may
		 * be removed and the data should not be drawn onto the chart view.
		 *
		 * @param date the date of interest
		 * @param sleep the sleep data, or NULL if no data
		 * @param animate whether to animate the loading
		 * @return whether the activity is still in a state where the data
		 * may be loaded
		 */
		boolean onLoadData(LocalDate date, FitbitSleepSample sleep,
				boolean animate);
	}

	/**
	 * Used only when there is no sample: the chart then spans 22:00 of the day before the date to
	 * 07:00 of the date.
	 */
	private static final int DEFAULT_START_HOUR = 22;
	private static final int DEFAULT_END_HOUR = 7;

	/**
	 * The extra minutes to add before and after the sleep data in the X-axis.
	 */
	private static final int XAXIS_MARGIN_MINUTES = 60;

	/**
	 * Stage rows sit at 0.5 (deep), 1.5 (light) and 2.5 (awake) within the Y range 0 to 3. The
	 * painter, the Y labels and formatYAxisValue all derive these from this value, and
	 * formatYAxisValue matches them with exact float equality.
	 */
	private static final float YAXIS_MARGIN = 0.5f;

	private MainActivity activity;
	private ActivityCoachFragment fragment;

	private ChartView chartView;
	private OnLoadDataListener onLoadDataListener;

	/**
	 * Snapshot taken at construction; later changes to AppState do not reach jobs posted by this
	 * controller.
	 */
	private String project;
	private String user;
	private String r2d2BaseUrl;
	private String token;

	/**
	 * Constructs a new view controller.
	 *
	 * @param activity the activity
	 * @param fragment the fragment
	 * @param chartView the chart view
	 * @param onLoadDataListener the listener for loading data
	 */
	public SleepDayChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		// Precondition: the constructor reads the current project from AppState, so it refuses to
		// run unless the project main fragment is visible.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");
		}
		AppState state = AppState.getInstance();
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;
		project = state.getProject().getCode();
		user = state.getUserid();
		token = state.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
	}

	/**
	 * Updates the data being displayed.
	 *
	 * @param date the date of interest
	 * @param nowDate the current date
	 * @param animate whether to animate the graph
	 */
	public void updateData(LocalDate date, LocalDate nowDate, boolean animate) {
		// Example with nowDate on the 10th: minusDays(7) is the 3rd, so dates from the 3rd to the
		// 10th inclusive read the local database, and the 2nd or earlier, or the 11th or later, go
		// to the remote server.
		DataSourceType dataSource;
		if (date.isBefore(nowDate.minusDays(7)) ||
				date.isAfter(nowDate)) {
			dataSource = DataSourceType.REMOTE_DB;
		} else {
			dataSource = DataSourceType.LOCAL_DB;
		}
		if (dataSource == DataSourceType.LOCAL_DB) {
			fragment.postDatabaseJob(new UpdateLocalDataJob(date, animate),
					new UpdateLocalDataListener());
		} else {
			fragment.postR2D2ClientJob(new UpdateRemoteDataJob(date, animate),
					new UpdateRemoteDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection connection)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		// The query window runs from midnight of the date to the next midnight, half-open.
		// localTime is compared as text, which keeps chronological order only because every value
		// has this fixed-width, zero-padded format.
		LocalDateTime startTime = job.date.toLocalDateTime(new LocalTime(0,
				0, 0));
		LocalDateTime endTime = startTime.plusDays(1);
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("localTime", true)
		};
		FitbitSleepSampleTable table = new FitbitSleepSampleTable();
		List<FitbitSleepSample> samples = db.select(table, criteria, 0, sort);

		// findMainSleep chooses one sample from the ascending list, and the result is stored on
		// the job. The onLoadDataListener contract allows it to be null when there is no data.
		job.sample = SleepUtils.findMainSleep(samples);
	}

	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.date, job.sample, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		// Same one-day window as the local query, so both sources are asked about the same period.
		LocalDateTime startTime = job.date.toLocalDateTime(new LocalTime(0,
				0, 0));
		LocalDateTime endTime = startTime.plusDays(1);
		FitbitSleepSampleTable table = new FitbitSleepSampleTable();
		List<FitbitSleepSample> samples = client.getRecords(project,
				table.getName(), user, startTime, endTime,
				table.getDataClass(), false);

		job.sample = SleepUtils.findMainSleep(samples);
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.date, job.sample, job.animate);
	}

	private void onLoadData(LocalDate date, FitbitSleepSample sample,
			boolean animate) {
		// The listener can veto drawing, for example if its screen is gone by the time the job
		// returns.
		if (onLoadDataListener.onLoadData(date, sample, animate)) {
			updateChartView(date, sample, animate);
		}
	}

	private void updateChartView(LocalDate date, FitbitSleepSample sleepData,
			boolean animate) {
		// Clearing first removes the previous day's painter and grid, so repeated updates do not
		// stack layers.
		chartView.clearLayers();
		ScaledViewUtils viewUtils = new ScaledViewUtils(activity);
		LocalDateTime leftText;
		LocalDateTime rightText;
		if (sleepData != null) {
			leftText = sleepData.toStartTime();
			rightText = sleepData.toLocalDateTime();
		} else {
			leftText = date.minusDays(1).toLocalDateTime(new LocalTime(
					DEFAULT_START_HOUR, 0, 0));
			rightText = date.toLocalDateTime(new LocalTime(DEFAULT_END_HOUR,
					0, 0));
		}
		// The start is truncated down to the hour and the end is rounded up. Example: sleep from
		// 23:17 to 06:40 gives 23:00 and 07:00. With 60-minute margins the axis starts at 22:00
		// and axisWidth is 600 minutes.
		leftText = leftText.withTime(leftText.getHourOfDay(), 0, 0, 0);
		// round the end time up to a whole hour
		LocalDateTime rightHour = rightText.withTime(rightText.getHourOfDay(),
				0, 0, 0);
		if (rightHour.isBefore(rightText)) {
			rightHour = rightHour.plusHours(1);
		}
		rightText = rightHour;

		LocalDateTime finalAxisStartTime = leftText.minusMinutes(
				XAXIS_MARGIN_MINUTES);
		int axisWidth = Minutes.minutesBetween(finalAxisStartTime,
				rightText.plusMinutes(XAXIS_MARGIN_MINUTES)).getMinutes();
		ChartXAxisPainter xAxisPainter = new ChartXAxisPainter(activity);
		xAxisPainter.setValueLeft(0);
		xAxisPainter.setValueRight(axisWidth);
		DefaultXAxisLabelPaint xLabelPaint =
				(DefaultXAxisLabelPaint)xAxisPainter.getLabelPaint();
		xLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				// X values are minute offsets from finalAxisStartTime. The cast to int drops any
				// fractional minute before the value becomes a clock time.
				return formatXAxisValue((float)value, finalAxisStartTime);
			}
		});
		// Labels mark the sleep start, a middle point and the sleep end. The middle is the
		// multiple of 30 nearest half the width: 600 gives round(10)*30 = 300 (03:00 above), and
		// 630 gives round(10.5)*30 = 330.
		xAxisPainter.addLabel(XAXIS_MARGIN_MINUTES);
		xAxisPainter.addLabel(Math.round(axisWidth / (60f))*30);
		xAxisPainter.addLabel(axisWidth - XAXIS_MARGIN_MINUTES);
		xLabelPaint.getPaint().setColor(Color.WHITE);
		xAxisPainter.setAxisColor(Color.WHITE);
		chartView.setXAxisPainter(xAxisPainter);

		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		DefaultYAxisLabelPaint yLabelPaint =
				(DefaultYAxisLabelPaint)yAxisPainter.getLabelPaint();
		yLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return formatYAxisValue((float)value);
			}
		});
		// The three labels fall on the stage rows that formatYAxisValue recognises: 0.5 is deep,
		// 1.5 light and 2.5 awake.
		yAxisPainter.setValueBottom(0);
		yAxisPainter.setValueTop(3);
		yAxisPainter.addLabel(0.5f);
		yAxisPainter.addLabel(1.5f);
		yAxisPainter.addLabel(2.5f);
		yAxisPainter.setStrokeWidth(0);
		yLabelPaint.getPaint().setColor(Color.WHITE);
		chartView.setYAxisPainter(yAxisPainter);

		ChartGridPainter gridPainter = new ChartGridPainter(activity);
		// Grid lines begin at the light row (1.5) and step by one row.
		gridPainter.setStartValue(YAXIS_MARGIN + 1);
		gridPainter.setInterval(1);
		gridPainter.setEndValue(3);
		gridPainter.setStrokeWidth(viewUtils.sizeScaledToPx(ActivityCoachChartUtils.MAJOR_GRID_WIDTH));
		gridPainter.setColor(Color.WHITE);
		chartView.addLayer(gridPainter);
		if (sleepData != null) {
			// The painter receives the same finalAxisStartTime, so its minutes-from-start X values
			// line up with the 0..axisWidth axis. With no sample, only the axes and grid are
			// shown.
			SleepDayChartPainter sleepDataPainter = new SleepDayChartPainter(
					activity, sleepData.toData(), finalAxisStartTime, YAXIS_MARGIN);
			chartView.addLayer(sleepDataPainter);
		}

		if (animate) {
			chartView.startAnimation();
		} else {
			chartView.stopAnimation();
		}
	}

	private String formatXAxisValue(float value, LocalDateTime startTime) {
		int minutes = (int)value;
		return startTime.plusMinutes(minutes).toString("HH:mm");
	}

	private String formatYAxisValue(float value) {
		String label;
		// Exact equality works because the labels are added at exactly 0.5, 1.5 and 2.5. Any other
		// value returns null.
		if (value == YAXIS_MARGIN) {
			label = I18n.ts(activity, "deep");
		} else if (value == YAXIS_MARGIN + 1) {
			label = I18n.ts(activity, "light");
		} else if (value == YAXIS_MARGIN + 2) {
			label = I18n.ts(activity, "awake__label");
		} else {
			return null;
		}
		//upper case the 1st letter of the label
		label = label.substring(0,1).toUpperCase() + label.substring(1);
		return label;
	}

	/**
	 * Carries the request inputs and the resulting sample between the worker run and onSuccess. It
	 * ignores the project and user arguments and relies on the controller fields, which hold the
	 * same values given to super.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private FitbitSleepSample sample;
		private LocalDate date;
		private boolean animate;

		public UpdateLocalDataJob(LocalDate date, boolean animate) {
			super(project, user);
			this.date = date;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			runUpdateLocalData(this, connection);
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
			// The cast holds because updateData pairs this listener only with UpdateLocalDataJob.
			onUpdateLocalData((UpdateLocalDataJob)job);
		}
	}

	/**
	 * Remote counterpart of UpdateLocalDataJob. It authenticates with the base URL, user and token
	 * captured by the controller.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private FitbitSleepSample sample;
		private LocalDate date;
		private boolean animate;

		public UpdateRemoteDataJob(LocalDate date, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.date = date;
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
			super(activity);
		}

		@Override
		public void onSuccess(R2D2ClientJob<Object> job, Object result) {
			// The cast holds because updateData pairs this listener only with UpdateRemoteDataJob.
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}
}
