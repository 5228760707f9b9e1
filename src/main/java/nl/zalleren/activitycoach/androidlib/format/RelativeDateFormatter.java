/*
 * Turns a date into a label relative to a reference day fixed at construction. The day itself, the
 * day before and the day after get translated words. Other dates use the supplied default
 * formatter, unless the past-week option is on.
 */
package nl.zalleren.activitycoach.androidlib.format;

import android.content.Context;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;

import org.joda.time.LocalDate;

public class RelativeDateFormatter {
	private LocalDate today;
	private Context context;
	private I18nDateFormatter defaultFormat;
	private boolean pastWeekAsWeekDay = false;

	public RelativeDateFormatter(Context context, LocalDate today,
			I18nDateFormatter defaultFormat) {
		this.context = context;
		this.today = today;
		this.defaultFormat = defaultFormat;
	}

	/**
	 * Returns this so the option can be chained right after the constructor. There is no way to
	 * switch it back off.
	 */
	public RelativeDateFormatter withPastWeekAsWeekDay() {
		pastWeekAsWeekDay = true;
		return this;
	}

	public String format(LocalDate date) {
		if (date.isEqual(today)) {
			return I18n.ts(context, "today__weekdaycase");
		} else if (date.isEqual(today.minusDays(1))) {
			return I18n.ts(context, "yesterday__weekdaycase");
		} else if (date.isEqual(today.plusDays(1))) {
			return I18n.ts(context, "tomorrow__weekdaycase");
		} else if (pastWeekAsWeekDay && date.isBefore(today) &&
				date.isAfter(today.minusDays(7))) {
			// Only dates 2 to 6 days back reach this branch, because one day back is already
			// yesterday. With today a Friday, Saturday through Wednesday get their weekday name,
			// and the Friday seven days back falls to the default format.
			return new I18nDateFormatter(context, "EEEE").format(date);
		} else {
			return defaultFormat.format(date);
		}
	}
}
