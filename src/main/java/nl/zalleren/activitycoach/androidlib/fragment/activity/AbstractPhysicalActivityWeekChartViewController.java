/*
 * Loads one week of daily step totals and daily goals for a chart. It reads them either from the
 * local database or from the remote R2D2 service, then hands the result to a listener and, if the
 * listener agrees, to the subclass's updateChartView. updateData picks the source and posts a job
 * on the fragment. The job's run method stores samples and goals on the job object itself, and the
 * matching listener's onSuccess passes that job to onLoadData. Project, user, token and base URL
 * are copied once in the constructor from the app state and config, so a controller keeps using
 * the values it was built with.
 */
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
 * Reads data to be shown in the physical activity week chart view.
 */
public abstract class AbstractPhysicalActivityWeekChartViewController {
	private ActivityCoachFragment fragment;
	private MainActivity activity;
	private OnLoadDataListener onLoadDataListener;
	private PhysicalActivityProjectReader paProjectReader;

	/**
	 * Copied at construction and read by both job classes, which pass them to their base
	 * constructors and to the database and client queries.
	 */
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;

	public AbstractPhysicalActivityWeekChartViewController(MainActivity activity,
														   ActivityCoachFragment fragment,
														   OnLoadDataListener listener) {
		AppState appState = AppState.getInstance();

		// Construction is refused unless the project main fragment is visible; the project code
		// read below comes from the app state at that moment.
		if (!ScreenManager.isProjectMainFragmentVisible(activity))
			throw new RuntimeException("ChartViewController can only be " +
					"constructed if a project is loaded");

		this.activity = activity;
		this.fragment = fragment;
		this.paProjectReader = PhysicalActivityProjectReader.get(activity);
		this.onLoadDataListener = listener;
		this.project = appState.getProject().getCode();
		this.user = appState.getUserid();
		this.token = appState.getToken();
		this.r2d2BaseUrl =
				MobileAppConfig.getInstance().getR2D2BaseUrl();
	}

	/**
	 * Update the chart view given the week to show and the current date.
	 *
	 * @param week the week to show
	 * @param currDate the current date
	 * @param animate whether to animate the goal progress change
	 */
	public void updateData(LocalDate week, LocalDate currDate, boolean animate) {
		// Joda numbers weekdays 1 (Monday) to 7 (Sunday), so this is the Monday of currDate's
		// week; for a Thursday (4), 3 days are subtracted. The check below compares exactly, so
		// week is expected to be a Monday too.
		LocalDate currWeek = currDate.minusDays(currDate.getDayOfWeek()-1);
		DataSourceType stepsSource;
		// Any week other than the current one reads steps remotely; only the current week's steps
		// come from the local database.
		if (week.isBefore(currWeek) || week.isAfter(currWeek)) {
			stepsSource = DataSourceType.REMOTE_DB;
		} else {
			stepsSource = DataSourceType.LOCAL_DB;
		}

		DataSourceType goalsSource = paProjectReader.getGoalsSource(week,
				week.plusDays(7), currDate);
		// Steps and goals must come from one job, so the source with the greater enum ordinal
		// wins, and the declaration order of DataSourceType ranks them. Any result other than
		// REMOTE_DB, including DIRECT, runs the local database job.
		DataSourceType source = stepsSource;
		if (goalsSource.ordinal() > stepsSource.ordinal())
			source = goalsSource;

		if (source == DataSourceType.REMOTE_DB) {
			UpdateRemoteDataJob job = new UpdateRemoteDataJob(week, animate);
			fragment.postR2D2ClientJob(job, new UpdateRemoteDataListener());
		} else {
			UpdateLocalDataJob job = new UpdateLocalDataJob(week, animate);
			fragment.postDatabaseJob(job, new UpdateLocalDataListener());
		}
	}

	private void runUpdateLocalData(UpdateLocalDataJob job,
									DatabaseConnection connection)
			throws DatabaseException {
		Database database = DatabaseLoader.initSampleDatabase(connection,
				project);
		LocalDateTime startDate = job.week.toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime endDate = job.week.plusDays(7).toLocalDateTime(
				new LocalTime(0, 0, 0));
		// Selects the user's rows whose localTime lies in [week 00:00, week+7 00:00). Both bounds
		// use the same fixed-width pattern, so comparing them as text orders them by time.
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						startDate.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						endDate.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] sort = new DatabaseSort[] {
				new DatabaseSort("localTime", true)
		};
		job.samples = database.select(new FitbitActivitySampleTable(
				"steps_day"), criteria, 0, sort);
		// Goals cover the same seven-day range as the steps query, so the goal array lines up with
		// Monday to Sunday.
		job.goals = paProjectReader.readGoalsLocal(connection, user, job.week,
				job.week.plusDays(7));
	}

	private void onUpdateLocalData(UpdateLocalDataJob job) {
		onLoadData(job.week, job.samples, job.goals, job.animate);
	}

	private void runUpdateRemoteData(UpdateRemoteDataJob job,
									 R2D2Client client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		FitbitActivitySampleTable table = new FitbitActivitySampleTable(
				"steps_day");
		LocalDateTime startDate = job.week.toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime endDate = job.week.plusDays(7).toLocalDateTime(
				new LocalTime(0, 0, 0));
		// Uses the same half-open seven-day range as the local query, so both sources deliver the
		// same week.
		job.samples = client.getRecords(project, table.getName(),
				user, startDate, endDate, table.getDataClass(), false);
		job.goals = paProjectReader.readGoalsRemote(client, user, job.week,
				job.week.plusDays(7));
	}

	private void onUpdateRemoteData(UpdateRemoteDataJob job) {
		onLoadData(job.week, job.samples, job.goals, job.animate);
	}

	/**
	 * Each sample is rounded into the slot for its weekday (Monday is 0, Sunday is 6). Days with
	 * no sample stay 0, and a later sample on the same weekday overwrites an earlier one. For
	 * example, a Wednesday sample of 5234.6 sets daySteps[2] to 5235.
	 */
	private void onLoadData(LocalDate week, List<FloatSample> samples,
							int[] goals, boolean animate) {
		int dayOfWeek = 1;
		int[] daySteps = new int[7];
		for (FloatSample sample : samples) {
			dayOfWeek = sample.toLocalDateTime().getDayOfWeek();
			daySteps[dayOfWeek-1] = Math.round(sample.getValue());
		}
		// A false return from the listener skips updateChartView, leaving the chart update to the
		// listener.
		if (onLoadDataListener.onLoadData(week, daySteps, goals, animate))
			updateChartView(week, daySteps, goals, animate);
	}

	protected abstract void updateChartView(LocalDate week, int[] daySteps,
											int[] goalSteps,
											boolean animate);

	/**
	 * Carries the request (week, animate) into the run method and the results (samples, goals) out
	 * to onSuccess. UpdateLocalDataListener casts the job back to this type to read them.
	 */
	private class UpdateLocalDataJob extends DatabaseJob<Object> {
		private LocalDate week;
		private boolean animate;
		private List<FloatSample> samples;
		private int[] goals;

		public UpdateLocalDataJob(LocalDate week, boolean animate) {
			super(project, user);
			this.week = week;
			this.animate = animate;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
										String project, String userid)
				throws DatabaseException {
			runUpdateLocalData(this, connection);
			return null;
		}
	}

	/**
	 * Error callbacks come from the adapter base, which is given the activity. Only success is
	 * handled here, by forwarding the finished job.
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
	 * Remote counterpart of UpdateLocalDataJob. It is built with the base URL, user and token, and
	 * it carries the same request and result fields.
	 */
	private class UpdateRemoteDataJob extends R2D2ClientJob<Object> {
		private LocalDate week;
		private boolean animate;
		private List<FloatSample> samples;
		private int[] goals;

		public UpdateRemoteDataJob(LocalDate week, boolean animate) {
			super(r2d2BaseUrl, user, token);
			this.week = week;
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
			onUpdateRemoteData((UpdateRemoteDataJob)job);
		}
	}

	public interface OnLoadDataListener {
		/**
		 * Called when the chart data is loaded. Return false to disallow
		 * updating the chart view. If false is returned it is the callback's
		 * responsibility to update the chart view via
		 * the {@link AbstractPhysicalActivityWeekChartViewController#updateChartView(LocalDate, int[], int[], boolean)}
		 * method.
		 *
		 * @param week the week to show
		 * @param daySteps the day total steps (day starting at 0, starting
		 *                 Monday)
		 * @param dayGoals the day goal steps (day starting at 0, starting
		 *                 Monday)
		 * @param animate whether to animate the goal progress change
		 * @return true to update the chart view
		 */
		boolean onLoadData(LocalDate week, int[] daySteps, int[] dayGoals,
						   boolean animate);
	}
}
