/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * date/time helpers. */
package eu.woolplatform.utils.datetime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;

public class DateTimeUtils {

	/**
	 * Converts a local time in the specified zone to a DateTime. If the local time falls in a
	 * daylight saving gap (so it does not exist in the zone), it is moved forward by the length of
	 * the gap.
	 */
	public static DateTime localToUtcWithGapCorrection(LocalDateTime time,
			DateTimeZone zone) {
		if (!zone.isLocalDateTimeGap(time))
			return time.toDateTime(zone);
		// local millis as if the zone were UTC, converted with the offset before the gap
		long localMillis = time.toDateTime(DateTimeZone.UTC).getMillis();
		return new DateTime(localMillis - zone.getOffsetFromLocal(localMillis),
				zone);
	}
}
