package nl.zalleren.r2d2.client.model.idss.compat.automaticgoalsettingv2;

/**
 * Physical activity data values measured on a day.
 */
public enum MeasureParameterCompat {
	
	/**
	 * The lower-cased names become table-name suffixes, so renaming a constant moves its tables.
	 */
	STEPS,
	
	IMA,
	
	CALORIES,
	
	DISTANCE
}
