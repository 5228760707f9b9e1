package nl.zalleren.activitycoach.androidlib.fragment.sleep;

import android.graphics.Paint;

import androidx.core.content.res.ResourcesCompat;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.DataSourceType;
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
import nl.zalleren.activitycoach.androidlib.view.scaled.ScaledViewUtils;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.BarChartPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartBarXAxisPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartGridPainter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartValueFormatter;
import nl.zalleren.activitycoach.androidlib.view.scaled.chart.ChartView;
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
 * Drives a ChartView that shows one week of main sleeps as stacked bars per stage. It loads the
 * week in a background job and redraws only if the listener agrees.
 */
public class SleepWeekChartViewController {
	private static final int BAR_WIDTH = 26;
	private static final int CAP_HEIGHT = 8;

	// Minimum y-axis maximum, used when there is no longer sleep in the week
	private static final int DEFAULT_MAX = 480;

	public interface OnLoadDataListener {
		/**
		 * Called when the data for the specified week has been loaded. Return
		 * true if the chart view should be updated, false otherwise.
		 * @param week the week date
		 * @param mainSleeps the main sleep samples for each day in this week
		 * (containing a null for days without sleep data)
		 * @param animate true if the chart should be animated
		 * @return true if the chart view should be updated
		 */
		public boolean onLoadData(LocalDate week, FitbitSleepSample[] mainSleeps,
				boolean animate);
	}

	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private ChartView chartView;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;
	private float barWidth;
	private float capHeight;
	private float gridDotSize;
	private List<Integer> seriesColors;
	private OnLoadDataListener onLoadDataListener;

	public SleepWeekChartViewController(MainActivity activity,
			ActivityCoachFragment fragment, ChartView chartView,
			OnLoadDataListener onLoadDataListener) {
		AppState appState = AppState.getInstance();
		// AppState must already hold a loaded project, because its code is read below.
		// Construction fails otherwise.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");
		}
		this.activity = activity;
		this.fragment = fragment;
		this.chartView = chartView;
		this.onLoadDataListener = onLoadDataListener;

		// These values are copied once, so every job this controller posts later uses the project,
		// user and token from construction time.
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();

		ScaledViewUtils scaledViewUtils = new ScaledViewUtils(activity);
		barWidth = scaledViewUtils.sizeScaledToPx(BAR_WIDTH);
		capHeight = scaledViewUtils.sizeScaledToPx(CAP_HEIGHT);
		gridDotSize = scaledViewUtils.sizeScaledToPx(1.25f);

		// Colors for sleep stages (for deep, light and awake)
		seriesColors = Arrays.asList(SleepUtils.DEEP_COLOR, SleepUtils.LIGHT_COLOR,
				SleepUtils.AWAKE_COLOR);
	}

	/**
	 * Update the chart view to the specified week. Posts a background job to
	 * fetch the data: from the local database for the current week, or from
	 * the remote server for other weeks.
	 * @param week the start date of the week
	 * @param today the current date
	 * @param animate true if the chart should be animated
	 */
	public void updateData(LocalDate week, LocalDate today, boolean animate) {
		// Joda numbers Monday as 1 and Sunday as 7, so this is the Monday of today's week. For
		// example, a Thursday (4) minus 3 days gives that Monday.
		LocalDate lastWeek = today.minusDays(today.getDayOfWeek() - 1);
		int comp = week.compareTo(lastWeek);
		// Only the exact current week is read from the local database. Any other week, earlier or
		// later, is fetched from the server.
		DataSourceType sourceType = (comp < 0 || comp > 0 ?
				DataSourceType.REMOTE_DB : DataSourceType.LOCAL_DB);
		if (sourceType == DataSourceType.REMOTE_DB) {
			UpdateRemoteDataJob job = new UpdateRemoteDataJob(week, animate);
			fragment.postR2D2ClientJob(job, new UpdateRemoteDataListener());
		} else {
			UpdateLocalDataJob job = new UpdateLocalDataJob(week, animate);
			fragment.postDatabaseJob(job, new UpdateLocalDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection dbConn) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(dbConn, project);
		LocalDateTime startTime = job.week.toLocalDateTime(
				new LocalTime(0, 0, 0));
		// The end bound is exclusive, so the range covers exactly the seven days from Monday
		// 00:00.
		LocalDateTime endTime = startTime.plusDays(7);
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						startTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						endTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = {
				new DatabaseSort("localTime", true)
		};
		FitbitSleepSampleTable table = new FitbitSleepSampleTable();
		List<FitbitSleepSample> samples = db.select(table, criteria, 0, sort);
		// Sorting on localTime ascending is required here, because getDateSamples relies on that
		// order.
		job.weekMainSleeps = getWeekMainSleeps(job.week, samples);
	}

	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.week, job.weekMainSleeps, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job, R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FitbitSleepSampleTable table = new FitbitSleepSampleTable();
		LocalDate startDate = job.week;
		LocalDate endDate = startDate.plusDays(7);
		List<FitbitSleepSample> samples = client.getRecords(project,
				table.getName(), user, startDate, endDate,
				table.getDataClass(), false);
		job.weekMainSleeps = getWeekMainSleeps(job.week, samples);
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.week, job.weekMainSleeps, job.animate);
	}

	private void onLoadData(LocalDate week, FitbitSleepSample[] mainSleeps,
			boolean animate) {
		// If the listener returns false, the chart keeps its previous content.
		if (onLoadDataListener.onLoadData(week, mainSleeps, animate)) {
			updateChartView(mainSleeps, animate);
		}
	}

	private void updateChartView(FitbitSleepSample[] mainSleeps,
			boolean animate) {
		// Layers are cleared first so that repeated updates don't stack old bars or grid lines.
		// Axis painters are replaced below rather than added.
		chartView.clearLayers();

		// Find the y-axis maximum value, include the default in case there's
		// no sleep yet
		int max = DEFAULT_MAX;
		int count = 0;
		int sum = 0;
		for (FitbitSleepSample mainSleep : mainSleeps) {
			if (mainSleep != null) {
				int sleeptime = Minutes.minutesBetween(mainSleep.toStartTime(),
						mainSleep.toLocalDateTime()).getMinutes();
				sum += sleeptime;
				// A night longer than DEFAULT_MAX raises the y-axis top, so its bar still fits.
				if (sleeptime > max) max = sleeptime;
				count++;
			}
		}
		// Days without sleep are left out, and integer division truncates. For example, 420, 450
		// and 401 minutes give 1271 / 3 = 423.
		int average = (count != 0 ? (sum / count) : 0);

		// Add x-axis to the view
		ChartBarXAxisPainter xAxisPainter = new ChartBarXAxisPainter(activity);
		xAxisPainter.setAxisColor(0xffffffff);
		DefaultXAxisLabelPaint xLabelPaint =
				(DefaultXAxisLabelPaint) xAxisPainter.getLabelPaint();
		Paint xPaint = xLabelPaint.getPaint();
		xPaint.setTypeface(ResourcesCompat.getFont(activity,
				R.font.oswald_semibold));
		xPaint.setColor(0xffffffff);
		// The x values 1 to 7 must match the day keys i+1 used for the bar series below.
		xAxisPainter.setValueLeft(1);
		xAxisPainter.setValueRight(7);
		xLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return formatXAxisValue((int) value);
			}
		});
		for (int i=1; i<=7; i++) {
			xAxisPainter.addLabel(i);
		}
		chartView.setXAxisPainter(xAxisPainter);

		// Add y-axis to the view
		ChartYAxisPainter yAxisPainter = new ChartYAxisPainter(activity);
		yAxisPainter.setValueBottom(0);
		yAxisPainter.setValueTop(max);
		yAxisPainter.setStrokeWidth(0);
		// With no sleep in the week the average is 0, so no average label and no mean line are
		// drawn.
		if (average != 0) {
			yAxisPainter.addLabel(average);
		}
		DefaultYAxisLabelPaint yLabelPaint =
				(DefaultYAxisLabelPaint) yAxisPainter.getLabelPaint();
		yLabelPaint.setLabelFormatter(new ChartValueFormatter() {
			@Override
			public String formatValue(Object value) {
				return formatYAxisValue((float) value);
			}
		});
		yLabelPaint.getPaint().setColor(0xffffffff);
		chartView.setYAxisPainter(yAxisPainter);

		// Add bar chart lines to the view
		BarChartPainter barChartPainter = new BarChartPainter(activity);
		barChartPainter.setMinBarHeight(0);
		barChartPainter.setBarWidth(barWidth);
		barChartPainter.setCapHeight(capHeight);
		// This order must match the order of seriesColors (deep, light, awake), because series and
		// colors are paired by index.
		List<SleepStage> stages = Arrays.asList(SleepStage.DEEP,
				SleepStage.LIGHT, SleepStage.AWAKE);
		List<Map<Integer, Float>> dataList = new ArrayList<>();
		// There is one map per stage. Days without a main sleep get no entry in any map.
		for (SleepStage ignored : stages) {
			dataList.add(new HashMap<>());
		}
		for (int i=0; i<mainSleeps.length; i++) {
			FitbitSleepSample mainSleep = mainSleeps[i];
			if (mainSleep != null) {
				for (int j=0; j<stages.size(); j++) {
					SleepStage stage = stages.get(j);
					int minutes = SleepUtils.getMinutesAtStage(mainSleep, stage);
					dataList.get(j).put(i+1, (float) minutes);
				}
			}
		}
		barChartPainter.setSeriesList(dataList, seriesColors);
		chartView.addLayer(barChartPainter);

		// Add grid to the view for the mean line
		if (average != 0) {
			ChartGridPainter gridPainter = new ChartGridPainter(activity);
			gridPainter.setStartValue(average);
			gridPainter.setStrokeWidth(gridDotSize);
			gridPainter.setColor(0xffffffff);
			chartView.addLayer(gridPainter);
		}

		// An explicit stop is needed when not animating, so an animation still running from an
		// earlier update does not carry on.
		if (animate) chartView.startAnimation();
		else chartView.stopAnimation();
	}

	private String formatXAxisValue(int value) {
		// The label depends only on the weekday number, not on the displayed week. Today's week is
		// used just to find a date with that weekday, so value 1 always gives Monday.
		I18nDateFormatter formatter = new I18nDateFormatter(activity, "EEE");
		LocalDate today = new LocalDate();
		int offset = value - today.getDayOfWeek();
		LocalDate day = today.plusDays(offset);
		return formatter.format(day).toUpperCase();
	}

	private String formatYAxisValue(float value) {
		return SleepUtils.getSleepPeriodString(activity, (int) value);
	}

	/**
	 * Returns the main sleep for each day of the week. If there is no sleep
	 * on a day, the element for that day is null.
	 * @param week the start date of the week
	 * @param samples the samples, ordered on local date and time
	 * @return the main sleeps for the 7 days of the week
	 */
	private FitbitSleepSample[] getWeekMainSleeps(LocalDate week,
			List<FitbitSleepSample> samples) {
		FitbitSleepSample[] result = new FitbitSleepSample[7];
		Arrays.fill(result, null);
		for (int i=0; i<7; i++) {
			// A sample belongs to the day of its local time. The duration calculation treats that
			// time as the end of the sleep, so a night from Sunday into Monday counts as Monday.
			LocalDate day = week.plusDays(i);
			List<FitbitSleepSample> daySamples = getDateSamples(day, samples);
			result[i] = SleepUtils.findMainSleep(daySamples);
		}
		return result;
	}

	/**
	 * Return all samples on the specified date, assuming that the samples are
	 * ordered on local date and time.
	 * @param date the date
	 * @param samples the samples
	 * @return the list of samples on the specified date
	 */
	private List<FitbitSleepSample> getDateSamples(LocalDate date,
			List<FitbitSleepSample> samples) {
		List<FitbitSleepSample> result = new ArrayList<>();
		for (FitbitSleepSample sample : samples) {
			LocalDate sampleDate = sample.toLocalDateTime().toLocalDate();
			// The samples must be in ascending time order. The first sample after the date ends
			// the scan, so any later sample on the date would be missed.
			if (sampleDate.isBefore(date)) {
				continue;
			}
			if (sampleDate.isAfter(date)) {
				return result;
			}
			result.add(sample);
		}
		return result;
	}

	/**
	 * The run method fills weekMainSleeps in the background, and onSuccess reads it from the same
	 * job object afterwards.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate week;
		private FitbitSleepSample[] weekMainSleeps;
		private boolean animate;

		public UpdateRemoteDataJob(LocalDate week, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client client, String token)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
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
			// This cast holds because updateData posts this listener only together with an
			// UpdateRemoteDataJob.
			onUpdateRemoteData(((UpdateRemoteDataJob) job));
		}
	}

	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private LocalDate week;
		private FitbitSleepSample[] weekMainSleeps;
		private boolean animate;

		public UpdateLocalDataJob(LocalDate week, boolean animate) {
			super(project, user);
			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection dbConn,
				String projectId, String userId) throws DatabaseException {
			runUpdateLocalData(this, dbConn);
			return null;
		}
	}

	private class UpdateLocalDataListener
			extends DatabaseJobErrorAdapter<Object> {
		public UpdateLocalDataListener() {
			super(activity);
		}

		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			// This cast holds because updateData posts this listener only together with an
			// UpdateLocalDataJob.
			onUpdateLocalData((UpdateLocalDataJob) job);
		}
	}
}
