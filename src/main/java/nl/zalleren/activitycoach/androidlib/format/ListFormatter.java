/*
 * Joins strings into one readable list, using one resource-defined separator between items and a
 * different one before the last item.
 */
package nl.zalleren.activitycoach.androidlib.format;

import android.content.Context;
import android.content.res.Resources;

import nl.zalleren.activitycoach.androidlib.R;

public class ListFormatter {
	public static String formatList(Context context, String... items) {
		// An empty input returns at once, without reading any resources.
		if (items.length == 0) return "";

		Resources resources = context.getResources();
		String itemSepStart = resources.getString(R.string.list_item_sep_start);
		String itemSepEnd = resources.getString(R.string.list_item_sep_end);
		StringBuffer buffer = new StringBuffer(items[0]);
		for (int i=1; i<items.length; i++) {
			// With items a, b and c the result is a, start separator, b, end separator, c. Two
			// items get only the end separator, and a single item comes back alone.
			buffer.append(i == items.length-1 ? itemSepEnd : itemSepStart);
			buffer.append(items[i]);
		}
		return buffer.toString();
	}
}
