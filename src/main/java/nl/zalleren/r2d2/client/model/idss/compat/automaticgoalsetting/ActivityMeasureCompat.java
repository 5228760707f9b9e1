package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsetting;

/**
 * Activity measures of the legacy services. The lower-cased names become table-name suffixes, so
 * renaming a constant moves its tables.
 */
public enum ActivityMeasureCompat {
	STEPS,
	IMA,
	CALORIES,
	DISTANCE
}
