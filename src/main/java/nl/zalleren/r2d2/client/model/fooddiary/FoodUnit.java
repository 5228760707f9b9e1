package nl.zalleren.r2d2.client.model.fooddiary;

/**
 * Units used for user-defined food amounts.
 * 
 */
public enum FoodUnit {
	/**
	 * Only these two units exist for user-defined food amounts.
	 */
	GRAM,
	ML
}
