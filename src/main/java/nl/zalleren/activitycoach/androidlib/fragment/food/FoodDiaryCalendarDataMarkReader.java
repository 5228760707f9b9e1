/*
 * Answers the calendar's questions about which days, months and years have food diary entries for
 * one user in a sample database. Each method opens the database through
 * DatabaseLoader.initSampleDatabase and filters on the "localTime" column as text formatted
 * "yyyy-MM-dd'T'HH:mm:ss.SSS". This fixed-width, zero-padded format sorts as text in the same
 * order as in time, which makes the string range compare correct. Every range includes its start
 * and excludes its end. Days come from one sorted select reduced to distinct dates, while months
 * and years are probed one period at a time with selectOne.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import eu.woolplatform.utils.exception.DatabaseException;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.view.calendar.CalendarFragment;
import nl.zalleren.activitycoach.androidlib.view.calendar.DatabaseCalendarDataMarkReader;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntryTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

public class FoodDiaryCalendarDataMarkReader extends
		DatabaseCalendarDataMarkReader {
	public FoodDiaryCalendarDataMarkReader(CalendarFragment fragment,
			String sampleDbId, String userId) {
		super(fragment, sampleDbId, userId);
	}

	@Override
	protected List<LocalDate> readDatesWithData(DatabaseConnection dbConn,
			String sampleDbId, String userid, LocalDate fromDate,
			LocalDate toDate) throws DatabaseException {
		Database sampleDb = DatabaseLoader.initSampleDatabase(dbConn,
				sampleDbId);
		// Both bounds are midnight, so toDate itself is excluded: from day 1 to day 4 covers days
		// 1, 2 and 3.
		LocalDateTime localFrom = fromDate.toLocalDateTime(new LocalTime(0, 0,
				0));
		LocalDateTime localTo = toDate.toLocalDateTime(new LocalTime(0, 0, 0));
		DatabaseCriteria criteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", userid),
				new DatabaseCriteria.GreaterEqual("localTime",
						localFrom.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						localTo.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		// The ascending sort lets the loop drop duplicates by comparing each entry with the last
		// date it added.
		DatabaseSort[] sort = { new DatabaseSort("localTime", true) };
		List<FoodDiaryEntry> entries = sampleDb.select(
				new FoodDiaryEntryTable(), criteria, 0, sort);
		List<LocalDate> dates = new ArrayList<>();
		LocalDate lastDate = null;
		for (FoodDiaryEntry entry : entries) {
			// The day is taken from the entry's own local date-time, the same field the query
			// filtered on.
			LocalDate date = entry.toLocalDateTime().toLocalDate();
			// Because entries are sorted, a date that is not after lastDate is the same day, so
			// several entries on one day produce one date.
			if (lastDate != null && !date.isAfter(lastDate)) {
				continue;
			}
			dates.add(date);
			lastDate = date;
		}
		return dates;
	}

	@Override
	protected List<Integer> readMonthsWithData(DatabaseConnection dbConn,
			String sampleDbId, String userid, LocalDate fromDate,
			LocalDate toDate) throws DatabaseException {
		Database sampleDb = DatabaseLoader.initSampleDatabase(dbConn,
				sampleDbId);
		List<Integer> months = new ArrayList<>();
		// Steps one month at a time from fromDate, each probe covering one month from that date.
		// The list holds month numbers 1 to 12 without the year, so a range longer than twelve
		// months can repeat a number.
		for (LocalDate date = fromDate; date.isBefore(toDate);
				date = date.plusMonths(1)) {
			LocalDateTime localFrom = date.toLocalDateTime(
					new LocalTime(0, 0, 0));
			LocalDateTime localTo = localFrom.plusMonths(1);
			DatabaseCriteria criteria = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", userid),
					new DatabaseCriteria.GreaterEqual("localTime",
							localFrom.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
					new DatabaseCriteria.LessThan("localTime",
							localTo.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
			// Any single matching entry marks the month, so no sort order is given.
			if (sampleDb.selectOne(new FoodDiaryEntryTable(), criteria, null) !=
					null) {
				months.add(date.getMonthOfYear());
			}
		}
		return months;
	}

	@Override
	protected List<Integer> readYearsWithData(DatabaseConnection dbConn,
			String sampleDbId, String userid, int fromYear,
			int toYear) throws DatabaseException {
		Database sampleDb = DatabaseLoader.initSampleDatabase(dbConn,
				sampleDbId);
		List<Integer> years = new ArrayList<>();
		// toYear is excluded: fromYear Y and toYear Y + 3 probe Y, Y + 1 and Y + 2, each from
		// January 1 up to the next January 1.
		for (int i = fromYear; i < toYear; i++) {
			LocalDateTime localFrom = new LocalDateTime(i, 1, 1, 0, 0, 0);
			LocalDateTime localTo = localFrom.plusYears(1);
			DatabaseCriteria criteria = new DatabaseCriteria.And(
					new DatabaseCriteria.Equal("user", userid),
					new DatabaseCriteria.GreaterEqual("localTime",
							localFrom.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
					new DatabaseCriteria.LessThan("localTime",
							localTo.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
			if (sampleDb.selectOne(new FoodDiaryEntryTable(), criteria, null) !=
					null) {
				years.add(i);
			}
		}
		return years;
	}
}
