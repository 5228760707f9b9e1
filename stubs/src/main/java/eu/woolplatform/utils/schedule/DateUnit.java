/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * unit of a DateDuration. */
package eu.woolplatform.utils.schedule;

public enum DateUnit {
	DAY,
	WEEK,
	MONTH,
	YEAR
}
