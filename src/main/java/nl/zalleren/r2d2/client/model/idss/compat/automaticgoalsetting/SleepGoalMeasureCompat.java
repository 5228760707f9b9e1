package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

/**
 * Sleep goal measures of the legacy goal setting service. The lower-cased names become
 * table-name suffixes.
 */
public enum SleepGoalMeasureCompat {
	DURATION,
	EFFICIENCY
}
