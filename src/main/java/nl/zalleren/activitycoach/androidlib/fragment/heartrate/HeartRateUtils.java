package nl.zalleren.activitycoach.androidlib.fragment.heartrate;

/**
 * Constants shared by the heart rate charts for the empty y-axis range.
 */
public class HeartRateUtils {
	/**
	 * Minimum value for the chart y-axis range if no values are present.
	 */
	public static final int DEFAULT_RANGE_MIN = 50;

	/**
	 * Maximum value for the chart y-axis range if no values are present.
	 */
	public static final int DEFAULT_RANGE_MAX = 100;
}
