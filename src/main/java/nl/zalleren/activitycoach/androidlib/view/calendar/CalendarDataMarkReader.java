package nl.zalleren.activitycoach.androidlib.view.calendar;

import org.joda.time.LocalDate;

/**
 * Requests return nothing; results go to the CalendarView that is passed as callback.
 */
public interface CalendarDataMarkReader {
	void requestYearsWithData(CalendarView callback, int firstYear,
			int lastYear);

	void requestMonthsWithData(CalendarView callback, int year);

	/**
	 * Query which dates in a month contain data (this is useful for highlighting
	 * dates in the calendar).
	 *
	 * @param callback the callback for results
	 * @param month the month to retrieve dates with data for
	 * @param firstDate the first date in the calendar
	 * @param lastDate the last date in the calendar
	 */
	void requestMonthDatesWithData(CalendarView callback, LocalDate month,
			LocalDate firstDate, LocalDate lastDate);
}
