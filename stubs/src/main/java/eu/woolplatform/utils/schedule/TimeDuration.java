/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * duration in time units. */
package eu.woolplatform.utils.schedule;

public class TimeDuration {
	private int count;
	private TimeUnit unit;

	public TimeDuration(int count, TimeUnit unit) {
		this.count = count;
		this.unit = unit;
	}

	public int getCount() {
		return count;
	}

	public TimeUnit getUnit() {
		return unit;
	}

	/**
	 * Returns the duration in milliseconds.
	 */
	public long getDuration() {
		return count * unit.getMillis();
	}

	@Override
	public String toString() {
		return count + " " + unit;
	}
}
