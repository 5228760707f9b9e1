/*
 * Holds the logbook grid settings: start at 06:00, end at 00:00, an interval of 15, and two rating
 * columns, "physical" and "mental". getRatingColumns builds a new list on each call, so a caller
 * that changes it does not affect other logbooks.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.fragment.logbook.LogbookRatingColumn;
import nl.zalleren.activitycoach.zgtdiameter.R;

import org.joda.time.LocalTime;

public class ZGTDiameterLogbookParams {
	public static LocalTime START_TIME = new LocalTime(6, 0, 0);
	public static LocalTime END_TIME = new LocalTime(0, 0, 0);
	public static int INTERVAL = 15;

	public static List<LogbookRatingColumn> getRatingColumns() {
		List<LogbookRatingColumn> columns = new ArrayList<>();
		columns.add(new LogbookRatingColumn("physical", R.string.physical));
		columns.add(new LogbookRatingColumn("mental", R.string.mental));
		return columns;
	}
}
