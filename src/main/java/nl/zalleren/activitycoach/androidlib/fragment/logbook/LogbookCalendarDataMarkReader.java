/*
 * Tells the logbook calendar which days, months and years in a range hold at least one activity
 * log entry for the user, reading from the local sample database. Days come from one query over
 * the whole range, reduced to distinct dates. Months and years each run one selectOne per period,
 * so the number of queries grows with the length of the range. Every query uses a half-open
 * localTime window given as fixed-width text.
 */
package nl.zalleren.activitycoach.androidlib.fragment.logbook;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.view.calendar.CalendarFragment;
import nl.zalleren.activitycoach.androidlib.view.calendar.DatabaseCalendarDataMarkReader;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.widget.ActivityLogTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class LogbookCalendarDataMarkReader
		extends DatabaseCalendarDataMarkReader {
	public LogbookCalendarDataMarkReader(CalendarFragment fragment,
			String project, String userid) {
		super(fragment, project, userid);
	}

	@Override
	protected List<LocalDate> readDatesWithData(DatabaseConnection connection,
			String project, String userid, LocalDate from, LocalDate to)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		LocalDateTime fromTime = from.toLocalDateTime(new LocalTime(0, 0, 0));
		// The end is midnight at the start of `to`, so logs on the `to` day itself are excluded.
		LocalDateTime toTime = to.toLocalDateTime(new LocalTime(0, 0, 0));
		List<ActivityLog> logs = db.select(new ActivityLogTable(),
				new DatabaseCriteria.And(
						new DatabaseCriteria.Equal("user", userid),
						new DatabaseCriteria.GreaterEqual("localTime",
								fromTime
										.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
						new DatabaseCriteria.LessThan("localTime",
								toTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"))),
				0, new DatabaseSort[] {
						new DatabaseSort("localTime", true)
				});
		// The loop adds a date only when it is later than the last date added. It therefore relies
		// on logs arriving in ascending localTime order, so a day with five logs is listed once.
		List<LocalDate> datesWithData = new ArrayList<>();
		LocalDate prevDate = null;
		for (ActivityLog log : logs) {
			LocalDate date = log.toLocalDateTime().toLocalDate();
			if (prevDate == null || date.isAfter(prevDate)) {
				datesWithData.add(date);
				prevDate = date;
			}
		}
		return datesWithData;
	}

	@Override
	protected List<Integer> readMonthsWithData(DatabaseConnection connection,
			String project, String userid, LocalDate from, LocalDate to)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		List<Integer> monthsWithData = new ArrayList<>();
		// Each pass checks one month starting at `from`, with `to` exclusive. For example, from
		// the first of January to the first of April checks January, February and March.
		while (from.isBefore(to)) {
			LocalDateTime fromTime = from.toLocalDateTime(new LocalTime(0, 0, 0));
			LocalDateTime toTime = fromTime.plusMonths(1);
			DatabaseCriteria.And expression = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", userid),
					new DatabaseCriteria.GreaterEqual("localTime",
							fromTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
					new DatabaseCriteria.LessThan("localTime",
							toTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
			// Only whether a row exists matters, so no sort is given.
			ActivityLog log = (ActivityLog)db.selectOne(new ActivityLogTable(),
					expression, null);
			if (log != null)
				monthsWithData.add(from.getMonthOfYear());
			from = from.plusMonths(1);
		}
		return monthsWithData;
	}

	@Override
	protected List<Integer> readYearsWithData(DatabaseConnection connection,
			String project, String userid, int from, int to)
			throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(connection, project);
		List<Integer> yearsWithData = new ArrayList<>();
		// The end year is exclusive: from 2 to 5 checks years 2, 3 and 4.
		for (int year = from; year < to; year++) {
			LocalDateTime fromTime = new LocalDateTime(year, 1, 1, 0, 0, 0);
			LocalDateTime toTime = fromTime.plusYears(1);
			DatabaseCriteria.And expression = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", userid),
					new DatabaseCriteria.GreaterEqual("localTime",
							fromTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
					new DatabaseCriteria.LessThan("localTime",
							toTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
			ActivityLog log = (ActivityLog)db.selectOne(new ActivityLogTable(),
					expression, null);
			if (log != null)
				yearsWithData.add(year);
		}
		return yearsWithData;
	}
}
