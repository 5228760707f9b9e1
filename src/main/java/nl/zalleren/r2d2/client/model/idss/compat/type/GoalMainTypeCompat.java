package nl.zalleren.r2d2.client.model.idss.compat.type;

/**
 * Main goal types of the legacy goal setting service. The lower-cased names become table-name
 * suffixes.
 */
public enum GoalMainTypeCompat {
	ACTIVITY,
	SLEEP
}
