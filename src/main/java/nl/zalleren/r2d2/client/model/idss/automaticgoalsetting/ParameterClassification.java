/*
 * Classifies a value as below, within or above its normal range.
 */
package nl.zalleren.r2d2.client.model.idss.automaticgoalsetting;

public enum ParameterClassification {
	BELOW_NORMAL,
	NORMAL,
	ABOVE_NORMAL,
}
