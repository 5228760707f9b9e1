package nl.zalleren.activitycoach.androidlib.fragment.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;

import org.joda.time.LocalDate;

/**
 * Static helpers that write localized date and week texts into text views.
 */
public class DateViewController {
	/**
	 * Show the date in the text views, if the date is within one day before or
	 * after the current date, then also use the relative texts 'yesterday',
	 * 'today' or 'tomorrow'.
	 *
	 * @param context the context
	 * @param date the date to show
	 * @param relativeDateView the relative date text view
	 * @param absoluteDateView the absolute date text view
	 * @param currDate the current date
	 */
	public static void showDate(Context context, LocalDate date,
								TextView relativeDateView,
								TextView absoluteDateView,
								LocalDate currDate) {
		String relativeDate = getRelativeDate(context, date, currDate);
		if (relativeDate != null) {
			relativeDateView.setText(relativeDate);
			relativeDateView.setVisibility(View.VISIBLE);
			relativeDateView.invalidate();
		} else {
			// GONE rather than INVISIBLE, so the hidden relative view takes up no layout space.
			relativeDateView.setVisibility(View.GONE);
		}
		// In this two-view variant the absolute date always uses the long format, because it
		// stands on its own line.
		String absoluteDate = getAbsoluteDate(context, date, true);
		absoluteDateView.setText(absoluteDate);
		absoluteDateView.invalidate();
	}

	/**
	 * Show the date in the text view, if the date is within one day before or
	 * after the current date, then also use the relative texts 'yesterday',
	 * 'today' or 'tomorrow'.
	 *
	 * @param context the context
	 * @param date the date to show
	 * @param currDateView the current date text view
	 * @param currDate the current date
	 */
	public static void showDate(Context context, LocalDate date,
								TextView currDateView, LocalDate currDate) {
		String dateText = getDateText(context, date, currDate);
		currDateView.setText(dateText);
		currDateView.invalidate();
	}

	/**
	 * Create the date text. If the date is within one day before or after the
	 * current date, then also use the relative texts 'yesterday', 'today'
	 * or 'tomorrow'.
	 *
	 * @param context the context
	 * @param date the date to show
	 * @param currDate the current date
	 * @return the text to show
	 */
	public static String getDateText(Context context, LocalDate date,
									 LocalDate currDate) {
		String relativeDate = getRelativeDate(context, date, currDate);
		// The long format is used only when there is no relative text. Otherwise the short format
		// goes in parentheses after it, as in "Today (short date)".
		String absoluteDate = getAbsoluteDate(context, date,
				(relativeDate == null));
		if (relativeDate != null)
			return relativeDate + " (" + absoluteDate + ")";
		else
			return absoluteDate;
	}

	private static String getRelativeDate(Context context, LocalDate date,
										  LocalDate currDate) {
		// Only exact matches of the day before, the same day or the day after get a relative text.
		// Any other date returns null.
		LocalDate prevDate = currDate.minusDays(1);
		LocalDate nextDate = currDate.plusDays(1);

		if (date.isEqual(prevDate))
			return I18n.ts(context, "yesterday__uppercase");
		else if (date.isEqual(currDate))
			return I18n.ts(context, "today__uppercase");
		else if (date.isEqual(nextDate))
			return I18n.ts(context, "tomorrow__uppercase");
		else
			return null;
	}

	private static String getAbsoluteDate(Context context, LocalDate date,
										  boolean longDateText) {
		String pattern;
		if (longDateText)
			pattern = I18n.ts(context, "weekday_date_month_format");
		else
			pattern = I18n.ts(context, "short_weekday_date_month_format");
		I18nDateFormatter df = new I18nDateFormatter(context, pattern);
		return df.format(date);
	}

	/**
	 * Show the week in the text views, with the specified label, for
	 * instance 'this week' or 'last week', in a separate label view.
	 *
	 * @param context the context
	 * @param label the label to show or null to hide
	 * @param weekStart the week start
	 * @param weekEnd the week end
	 * @param labelView the label text view
	 * @param weekView the week text view
	 */
	public static void showWeek(Context context, String label,
								LocalDate weekStart, LocalDate weekEnd,
								TextView labelView, TextView weekView) {
		if (label != null) {
			labelView.setText(label);
			labelView.setVisibility(View.VISIBLE);
			labelView.invalidate();
		} else {
			labelView.setVisibility(View.GONE);
		}
		// Passes a null label so the label is shown only in labelView and not repeated as a prefix
		// in weekView.
		showWeek(context, null, weekStart, weekEnd, weekView);
	}

	/**
	 * Show the week in the text view, add the specified label as prefix, for
	 * instance 'this week' or 'last week'.
	 *
	 * @param context the context
	 * @param label the label to show or null to hide
	 * @param weekStart the week start
	 * @param weekEnd the week end
	 * @param weekView the week text view
	 */
	public static void showWeek(Context context, String label,
								LocalDate weekStart, LocalDate weekEnd,
								TextView weekView) {
		String weekText = getAbsoluteWeek(context, weekStart, weekEnd);
		if (label != null)
			weekText = label + " (" + weekText + ")";
		weekView.setText(weekText);
		weekView.invalidate();
	}

	private static String getAbsoluteWeek(Context context, LocalDate weekStart,
										  LocalDate weekEnd) {
		String pattern = I18n.ts(context, "short_weekday_date_month_format");
		I18nDateFormatter df = new I18nDateFormatter(context, pattern);
		// Both dates are printed as given, joined by an en dash, using the short format.
		return df.format(weekStart) + " \u2013 " + df.format(weekEnd);
	}
}
