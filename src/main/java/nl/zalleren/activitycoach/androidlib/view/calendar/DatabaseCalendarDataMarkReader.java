package nl.zalleren.activitycoach.androidlib.view.calendar;

import eu.woolplatform.utils.exception.DatabaseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ToastManager;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJobListener;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;

/**
 * Abstract {@link CalendarDataMarkReader} implementation that reads data marks
 * from a database using {@link DatabaseJob}s.
 */
public abstract class DatabaseCalendarDataMarkReader
		implements CalendarDataMarkReader {
	/**
	 * Every read job is posted through this fragment, and its activity shows the error toasts.
	 */
	private CalendarFragment fragment;

	private String project;

	private String user;

	public DatabaseCalendarDataMarkReader(CalendarFragment fragment,
			String project, String user) {
		this.fragment = fragment;
		this.project = project;
		this.user = user;
	}

	@Override
	public void requestMonthDatesWithData(CalendarView calendar,
			LocalDate month, LocalDate start, LocalDate end) {
		// The job carries both the request and the result. The listener passes the result to the
		// calendar only after the job succeeds.
		ReadDatesWithDataJob job = new ReadDatesWithDataJob(calendar, month,
				start, end);
		fragment.postDatabaseJob(job, new ReadDatesWithDataListener());
	}

	@Override
	public void requestMonthsWithData(CalendarView calendar, int year) {
		ReadMonthsWithDataJob job = new ReadMonthsWithDataJob(calendar, year);
		fragment.postDatabaseJob(job, new ReadMonthsWithDataListener());
	}

	@Override
	public void requestYearsWithData(CalendarView calendar, int start, int end) {
		ReadYearsWithDataJob job = new ReadYearsWithDataJob(calendar, start,
				end);
		fragment.postDatabaseJob(job, new ReadYearsWithDataListener());
	}

	/**
	 * Reads all dates with a data mark in the date range of the provided job
	 * from the database. The result is stored in parameters of the provided
	 * job object. The range is limited to the
	 * {@link CalendarView#getSelectableRange()}. If nothing remains, an empty
	 * list is stored.
	 * 
	 * @param job        the job to read data for
	 * @param connection the database connection to read from
	 * @throws DatabaseException if a database error occurred
	 */
	private void readDatesWithData(ReadDatesWithDataJob job,
			DatabaseConnection connection) throws DatabaseException {
		// Ranges here are half-open: the second selectable date is excluded, as in the month grid.
		// The requested range is clipped to the selectable range on both sides.
		LocalDate[] selectableRange = job.calendar.getSelectableRange();
		LocalDate start = job.start, end = job.end;
		if (selectableRange != null && selectableRange[0].isAfter(start)) {
			start = selectableRange[0];
		}
		if (selectableRange != null && selectableRange[1].isBefore(end)) {
			end = selectableRange[1];
		}
		// A range that is empty after clipping never reaches the abstract reader. That reader
		// therefore always gets start strictly before end.
		if (start.isBefore(end)) {
			job.datesWithData = readDatesWithData(connection, project, user,
					start, end);
		} else {
			job.datesWithData = new ArrayList<>();
		}
	}

	private void onReadDatesWithData(ReadDatesWithDataJob job) {
		// The month goes back with the dates so the receiver can match the result to the month it
		// was requested for.
		job.calendar.setMonthDatesWithData(job.month, job.datesWithData);
	}

	/**
	 * Reads all months with a data mark in the year of the provided job from
	 * the database. The result is stored in parameters of the provided job
	 * object. If any month in the provided year can be selected according to
	 * the {@link CalendarView#getSelectableRange()}, all months from the first
	 * to the last selectable date are read. Otherwise an empty list is
	 * stored.
	 * 
	 * @param job        the job to read data for
	 * @param connection the database connection to read from
	 * @throws DatabaseException if a database error occurred
	 */
	private void readMonthsWithData(ReadMonthsWithDataJob job,
			DatabaseConnection connection) throws DatabaseException {
		LocalDate[] selectableRange = job.calendar.getSelectableRange();
		LocalDate start = new LocalDate(job.year, 1, 1);
		LocalDate end = new LocalDate(job.year + 1, 1, 1);
		if (selectableRange != null) {
			// Widen the selectable range to whole months and keep the end exclusive. A range
			// ending 2020-03-15 gives maxMonth 2020-04-01. A range ending exactly 2020-04-01 also
			// gives 2020-04-01, so April is not read.
			LocalDate minMonth = selectableRange[0].withDayOfMonth(1);
			LocalDate maxMonth = selectableRange[1].minusDays(1).withDayOfMonth(1);
			maxMonth = maxMonth.plusMonths(1);
			if (start.isBefore(minMonth)) start = minMonth;
			if (end.isAfter(maxMonth)) end = maxMonth;
		}
		if (start.isBefore(end)) {
			job.monthsWithData = readMonthsWithData(connection, project, user,
					start, end);
		} else {
			job.monthsWithData = new ArrayList<>();
		}
	}

	private void onReadMonthsWithData(ReadMonthsWithDataJob job) {
		job.calendar.setYearMonthsWithData(job.year, job.monthsWithData);
	}

	/**
	 * Reads all years with a data mark in the provided year range from the
	 * database. The result is stored in parameters of the provided job object.
	 * If any year in the provided range can be selected according to the
	 * {@link CalendarView#getSelectableRange()}, all years from the first to
	 * the last selectable date are read. Otherwise an empty list is stored.
	 * 
	 * @param job        the job to read data for
	 * @param connection the database connection to read from
	 * @throws DatabaseException if a database error occurred
	 */
	private void readYearsWithData(ReadYearsWithDataJob job,
			DatabaseConnection connection) throws DatabaseException {
		LocalDate[] selectableRange = job.calendar.getSelectableRange();
		int start = job.start, end = job.end;
		if (selectableRange != null) {
			int minYear = selectableRange[0].getYear();
			// Years work the same way: a range ending 2021-01-01 gives maxYear 2021, so 2020 is
			// the last year read.
			int maxYear = selectableRange[1].minusDays(1).getYear();
			maxYear++;
			if (start < minYear) start = minYear;
			if (end > maxYear) end = maxYear;
		}
		if (start < end) {
			job.yearsWithData = readYearsWithData(connection, project, user,
					start, end);
		} else {
			job.yearsWithData = new ArrayList<>();
		}
	}

	private void onReadYearsWithData(ReadYearsWithDataJob job) {
		job.calendar.setYearsWithData(job.start, job.yearsWithData);
	}

	private void showUnexpectedError() {
		// The fragment must be attached to a MainActivity when an error is reported.
		MainActivity activity = (MainActivity)fragment.getActivity();
		ToastManager.showToast(activity,
				I18n.t(activity, "unexpected_error"), ToastManager.LENGTH_SHORT);
	}

	/**
	 * The three readers are only called with start before end, and end is excluded.
	 */
	protected abstract List<LocalDate> readDatesWithData(
			DatabaseConnection connection, String project, String user,
			LocalDate start, LocalDate end) throws DatabaseException;

	protected abstract List<Integer> readMonthsWithData(
			DatabaseConnection connection, String project, String user,
			LocalDate start, LocalDate end) throws DatabaseException;

	protected abstract List<Integer> readYearsWithData(
			DatabaseConnection connection, String project, String user,
			int start, int end) throws DatabaseException;

	/**
	 * Non-static so the constructor can pass the reader's project and user to DatabaseJob. The
	 * result is left in datesWithData, so runDatabaseJob returns null.
	 */
	private class ReadDatesWithDataJob extends DatabaseJob<Object> {
		private CalendarView calendar;

		private LocalDate month, start, end;

		private List<LocalDate> datesWithData;

		public ReadDatesWithDataJob(CalendarView calendar, LocalDate month,
				LocalDate start, LocalDate end) {
			super(project, user);
			this.calendar = calendar;
			this.month = month;
			this.start = start;
			this.end = end;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			readDatesWithData(this, connection);
			return null;
		}
	}

	/**
	 * The cast in onSuccess holds because this listener is only posted together with a
	 * ReadDatesWithDataJob. Errors show a toast, and cancellation leaves the calendar unchanged.
	 */
	private class ReadDatesWithDataListener
			implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onReadDatesWithData((ReadDatesWithDataJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			showUnexpectedError();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
		}
	}

	private class ReadMonthsWithDataJob extends DatabaseJob<Object> {
		private CalendarView calendar;

		private int year;

		private List<Integer> monthsWithData;

		public ReadMonthsWithDataJob(CalendarView calendar, int year) {
			super(project, user);
			this.calendar = calendar;
			this.year = year;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			readMonthsWithData(this, connection);
			return null;
		}
	}

	private class ReadMonthsWithDataListener
			implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onReadMonthsWithData((ReadMonthsWithDataJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			showUnexpectedError();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
		}
	}

	private class ReadYearsWithDataJob extends DatabaseJob<Object> {
		private CalendarView calendar;

		private int start, end;

		private List<Integer> yearsWithData;

		public ReadYearsWithDataJob(CalendarView calendar, int start, int end) {
			super(project, user);
			this.calendar = calendar;
			this.start = start;
			this.end = end;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection connection,
				String project, String user) throws DatabaseException {
			readYearsWithData(this, connection);
			return null;
		}
	}

	private class ReadYearsWithDataListener
			implements DatabaseJobListener<Object> {
		@Override
		public void onSuccess(DatabaseJob<Object> job, Object result) {
			onReadYearsWithData((ReadYearsWithDataJob)job);
		}

		@Override
		public void onIOException(DatabaseJob<Object> job, IOException e) {
			showUnexpectedError();
		}

		@Override
		public void onDatabaseException(DatabaseJob<Object> job,
				DatabaseException e) {
			showUnexpectedError();
		}

		@Override
		public void onCancelled(DatabaseJob<Object> job) {
		}
	}
}
