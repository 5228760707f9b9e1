package nl.zalleren.activitycoach.androidlib.fragment.activity;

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
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobErrorAdapter;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJobErrorAdapter;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * Manages a physical activity day chart view.
 */
public abstract class AbstractPhysicalActivityDayChartViewController {
	/**
	 * First hour of the hourly bins; sample hours are counted from this hour in onLoadData.
	 */
	private static final int START_HOUR = 0;
	private static final int DEFAULT_PREF_TICK_COUNT = 8;

	private int prefTickCount = DEFAULT_PREF_TICK_COUNT;
	private MainActivity activity;
	private ActivityCoachFragment fragment;
	private PhysicalActivityProjectReader paProjectReader;
	private OnLoadDataListener onLoadDataListener;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;

	public AbstractPhysicalActivityDayChartViewController(
			MainActivity activity,
			ActivityCoachFragment fragment,
			OnLoadDataListener onLoadDataListener) {
		// Only build this when a project is loaded, because project, user and token are read from
		// AppState below.
		if (!ScreenManager.isProjectMainFragmentVisible(activity)) {
			throw new RuntimeException("ChartViewController can only be "
					+ "constructed if a project is loaded");
		}
		AppState state = AppState.getInstance();
		this.activity = activity;
		this.fragment = fragment;
		paProjectReader = PhysicalActivityProjectReader.get(activity);
		this.onLoadDataListener = onLoadDataListener;

		project = state.getProject().getCode();
		user = state.getUserid();
		token = state.getToken();
		r2d2BaseUrl = MobileAppConfig.getInstance().getR2D2BaseUrl();
	}

	/**
	 * @return the preferred number of ticks on the Y axis
	 */
	public int getPrefTickCount() {
		return prefTickCount;
	}

	/**
	 * @param prefTickCount the preferred number of ticks on the Y axis
	 */
	public void setPrefTickCount(int prefTickCount) {
		this.prefTickCount = prefTickCount;
	}

	/**
	 * Add or update data points for the provided date and time.
	 *
	 * @param day the date to show physical activity samples for
	 * @param lastSeenDay the latest available date on the device
	 * @param animate whether to animate the chart (this can be combined with
	 * setting the initial value of the chart)
	 */
	public void updateData(LocalDate day, LocalDate lastSeenDay,
			boolean animate) {
		DataSourceType requiredSource;
		// Source for step samples: the local database for the last 7 days
		if (day.isBefore(lastSeenDay.minusDays(7)) || day.isAfter(lastSeenDay)) {
			requiredSource = DataSourceType.REMOTE_DB;
		} else {
			requiredSource = DataSourceType.LOCAL_DB;
		}

		// Source for goals, as determined by the project reader
		DataSourceType goalSource = paProjectReader.getGoalsSource(day,
				day.plusDays(1), lastSeenDay);
		// The source with the higher ordinal wins, so the declaration order of DataSourceType
		// decides which source overrides the other.
		if (goalSource.ordinal() > requiredSource.ordinal()) {
			requiredSource = goalSource;
		}

		if (requiredSource == DataSourceType.LOCAL_DB) {
			fragment.postDatabaseJob(new UpdateLocalDataJob(day, animate),
					new UpdateLocalDataListener());
		} else {
			fragment.postR2D2ClientJob(new UpdateRemoteDataJob(day, animate),
					new UpdateRemoteDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job,
			DatabaseConnection conn) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);

		// The window runs from dtStart up to but not including dtEnd, one day later. localTime is
		// compared as text, which matches time order only while stored values use this same
		// fixed-width format.
		LocalDateTime dtStart = job.date.toLocalDateTime(
				new LocalTime(START_HOUR, 0, 0));
		LocalDateTime dtEnd = dtStart.plusDays(1);
		DatabaseCriteria.And crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						dtStart.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						dtEnd.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = { new DatabaseSort("localTime", true) };
		FitbitActivitySampleTable stepTable =
				new FitbitActivitySampleTable("steps");
		job.samples = db.select(stepTable, crit, 0, sort);

		// The day total always uses a midnight-to-midnight window, whatever START_HOUR is.
		dtStart = job.date.toLocalDateTime(new LocalTime(0, 0, 0));
		dtEnd = dtStart.plusDays(1);
		crit = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						dtStart.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						dtEnd.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		FitbitActivitySampleTable stepDayTable =
				new FitbitActivitySampleTable("steps_day");
		// This may find no row; onLoadData then treats the day total as 0.
		job.daySample = db.selectOne(stepDayTable, crit, sort);

		// Goals are read for the one-day range [date, date+1), and only the first entry is used.
		job.goal = paProjectReader.readGoalsLocal(conn, user, job.date,
				job.date.plusDays(1))[0];
	}

	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.date, job.samples, job.daySample, job.goal, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job,
										 R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FitbitActivitySampleTable stepTable =
				new FitbitActivitySampleTable("steps");
		LocalDateTime dtStart = job.date.toLocalDateTime(new LocalTime(
				START_HOUR, 0, 0));
		LocalDateTime dtEnd = dtStart.plusDays(1);
		// Same windows as the local query: hourly samples from START_HOUR, and the day total from
		// midnight.
		job.samples = client.getRecords(project, stepTable.getName(), user,
				dtStart, dtEnd, stepTable.getDataClass(), false);

		FitbitActivitySampleTable stepDayTable =
				new FitbitActivitySampleTable("steps_day");
		dtStart = job.date.toLocalDateTime(new LocalTime(0, 0, 0));
		dtEnd = dtStart.plusDays(1);
		job.daySample = client.getFirstRecord(project, stepDayTable.getName(),
				user, dtStart, dtEnd, stepDayTable.getDataClass(), false);

		job.goal = paProjectReader.readGoalsRemote(client, user, job.date,
				job.date.plusDays(1))[0];
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.date, job.samples, job.daySample, job.goal, job.animate);
	}

	/**
	 * Load data for the provided day and update the users interface.
	 *
	 * @param date the date to show physical activity samples for
	 * @param samples the steps samples
	 * @param daySample the step sample for the entire day
	 * @param goal the steps goal
	 * @param animate whether to animate the chart (this can be combined with
	 * setting the initial value of the chart)
	 */
	private void onLoadData(final LocalDate date,
			final List<FloatSample> samples,
			final FloatSample daySample, final int goal,
			final boolean animate) {
		int startHour = START_HOUR;
		int daySteps = 0;
		if (daySample != null) {
			daySteps = daySample.getValue().intValue();
		}

		int[] hourSteps = new int[24];
		for (FloatSample step : samples) {
			// Shift hours so bin 0 is START_HOUR, wrapping negatives. With START_HOUR 6, a sample
			// at 02:00 gives -4 + 24 = 20.
			int hour = step.toLocalDateTime().getHourOfDay() - startHour;
			if (hour < 0) hour += 24;
			// Samples of the same hour are summed, each rounded to the nearest whole step.
			int steps = Math.round(step.getValue());
			hourSteps[hour] += steps;
		}

		// The listener decides whether the chart view is redrawn with this data.
		if (onLoadDataListener.onLoadData(date, daySteps, hourSteps, goal,
				animate)) {
			updateChartView(date, hourSteps, animate);
		}
	}

	/**
	 * Update the chart view with the provided data.
	 *
	 * @param date the date to show physical activity samples for
	 * @param hourSteps the number of steps taken each hour on the specified
	 * date
	 * @param animate whether to animate the chart (this can be combined with
	 * setting the initial value of the chart)
	 */
	protected abstract void updateChartView(LocalDate date, int[] hourSteps,
			boolean animate);

	/**
	 * Result fields are filled while the job runs and read back in the success listener.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private LocalDate date;
		private boolean animate;
		private List<FloatSample> samples;
		private FloatSample daySample;
		private int goal;

		public UpdateLocalDataJob(LocalDate date, boolean animate) {
			super(AbstractPhysicalActivityDayChartViewController.this.project,
					AbstractPhysicalActivityDayChartViewController.this.user);
			this.date = date;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn,
				String project, String user)
				throws DatabaseException {
			runUpdateLocalData(this, conn);
			return null;
		}
	}

	private class UpdateLocalDataListener
			extends DatabaseJobErrorAdapter<Object> {
		public UpdateLocalDataListener() {
			super(AbstractPhysicalActivityDayChartViewController.this.activity);
		}

		@Override
		public void onSuccess(final DatabaseJob<Object> job, Object result) {
			// This cast holds because this listener is only posted together with an
			// UpdateLocalDataJob.
			onUpdateLocalData((UpdateLocalDataJob)job);
		}
	}

	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate date;
		private boolean animate;
		private List<FloatSample> samples;
		private FloatSample daySample;
		private int goal;

		public UpdateRemoteDataJob(LocalDate date, boolean animate) {
			super(AbstractPhysicalActivityDayChartViewController.this.r2d2BaseUrl,
					AbstractPhysicalActivityDayChartViewController.this.user,
					AbstractPhysicalActivityDayChartViewController.this.token);
			this.date = date;
			this.animate = animate;
		}

		@Override
		protected Object runR2D2ClientJob(
				R2D2Client client, String user)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			runUpdateRemoteData(this, client);
			return null;
		}
	}

	private class UpdateRemoteDataListener
			extends R2D2ClientJobErrorAdapter<Object> {
		public UpdateRemoteDataListener() {
			super(AbstractPhysicalActivityDayChartViewController.this.activity);
		}

		@Override
		public void onSuccess(final R2D2ClientJob<Object> job, Object result) {
			// This cast holds because this listener is only posted together with an
			// UpdateRemoteDataJob.
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}

	public interface OnLoadDataListener {
		/**
		 * Called when data for a day has been loaded. Implementations return
		 * true to update the chart view using the provided data.
		 *
		 * @param date the date to show physical activity samples for
		 * @param daySteps the number of steps taken on the specified date
		 * @param hourSteps the number of steps taken each hour on the
		 * specified date
		 * @param goal the steps goal
		 * @param animate whether to animate the chart
		 * @return whether to update the chart view using the provided data
		 */
		boolean onLoadData(LocalDate date, int daySteps, int[] hourSteps,
				int goal, boolean animate);
	}
}
