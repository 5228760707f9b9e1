package nl.zalleren.r2d2.client.sensor;

/**
 * Defines the measuring unit of an activity score.
 */
public enum ActivityUnit {

	/**
	 * The activity score is measured in steps.
	 */
	STEPS,

	/**
	 * The activity score is measured in IMA units.
	 */
	IMA;

}
