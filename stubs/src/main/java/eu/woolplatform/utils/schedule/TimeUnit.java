/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * unit of a TimeDuration. */
package eu.woolplatform.utils.schedule;

public enum TimeUnit {
	MILLISECOND(1L),
	SECOND(1000L),
	MINUTE(60000L),
	HOUR(3600000L);

	private long millis;

	TimeUnit(long millis) {
		this.millis = millis;
	}

	/**
	 * Returns the length of this unit in milliseconds.
	 */
	public long getMillis() {
		return millis;
	}
}
