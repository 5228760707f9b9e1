/*
 * Jackson binds the totals of one sleep stage into three ints, each staying 0 when its key is
 * missing. The enclosing Levels map stores one instance per stage name.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Summary of one sleep stage in a Fitbit sleep log (levels.summary.&lt;stage&gt;).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitSleepDataSummary {
	private int count;
	/**
	 * The minutes spent in this stage during this sleep log.
	 */
	private int minutes;
	private int thirtyDayAvgMinutes;

	public FitbitSleepDataSummary() {
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getMinutes() {
		return minutes;
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public int getThirtyDayAvgMinutes() {
		return thirtyDayAvgMinutes;
	}

	public void setThirtyDayAvgMinutes(int thirtyDayAvgMinutes) {
		this.thirtyDayAvgMinutes = thirtyDayAvgMinutes;
	}
}
