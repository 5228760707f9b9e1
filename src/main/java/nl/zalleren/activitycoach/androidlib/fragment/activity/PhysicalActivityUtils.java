package nl.zalleren.activitycoach.androidlib.fragment.activity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Utility methods for physical activity screens.
 */
public final class PhysicalActivityUtils {
	private PhysicalActivityUtils() {
	}

	/**
	 * Formats a step count with a space as grouping separator.
	 *
	 * @param steps the step count
	 * @return the formatted step count
	 */
	public static String formatSteps(int steps) {
		// Uses US symbols with a space as the grouping separator, so 12345 becomes "12 345"
		// whatever the device locale.
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
		symbols.setGroupingSeparator(' ');
		DecimalFormat formatter = new DecimalFormat("#,###", symbols);
		return formatter.format(steps);
	}
}
