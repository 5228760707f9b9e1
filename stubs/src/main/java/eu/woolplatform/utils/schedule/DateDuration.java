/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * duration in date units. */
package eu.woolplatform.utils.schedule;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Months;
import org.joda.time.Period;
import org.joda.time.ReadablePeriod;
import org.joda.time.Weeks;
import org.joda.time.Years;

public class DateDuration {
	private int count;
	private DateUnit unit;

	public DateDuration(int count, DateUnit unit) {
		this.count = count;
		this.unit = unit;
	}

	public int getCount() {
		return count;
	}

	public DateUnit getUnit() {
		return unit;
	}

	/**
	 * Returns this duration as a Joda period.
	 */
	public ReadablePeriod toReadablePeriod() {
		switch (unit) {
		case DAY:
			return Period.days(count);
		case WEEK:
			return Period.weeks(count);
		case MONTH:
			return Period.months(count);
		default:
			return Period.years(count);
		}
	}

	/**
	 * Returns the number of whole durations from start to end (rounded down), so that start plus
	 * that number of durations is the last date on or before end. If end is before start, the
	 * result is negative.
	 */
	public int getCountBetween(LocalDate start, LocalDate end) {
		int units;
		switch (unit) {
		case DAY:
			units = Days.daysBetween(start, end).getDays();
			break;
		case WEEK:
			units = Weeks.weeksBetween(start, end).getWeeks();
			break;
		case MONTH:
			units = Months.monthsBetween(start, end).getMonths();
			break;
		default:
			units = Years.yearsBetween(start, end).getYears();
			break;
		}
		int n = Math.floorDiv(units, count);
		// correct for months of different lengths and rounding towards zero
		ReadablePeriod period = toReadablePeriod();
		while (start.withPeriodAdded(period, n).isAfter(end)) {
			n--;
		}
		while (!start.withPeriodAdded(period, n + 1).isAfter(end)) {
			n++;
		}
		return n;
	}

	@Override
	public String toString() {
		return count + " " + unit;
	}
}
