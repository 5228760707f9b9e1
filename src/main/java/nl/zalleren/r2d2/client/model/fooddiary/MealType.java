package nl.zalleren.r2d2.client.model.fooddiary;

/**
 * The type of food diary entry.
 * 
 */
public enum MealType {
	/**
	 * Each value names one meal category, and there is no value for an unknown meal.
	 */
	BREAKFAST,
	OTHER_MEAL,
	MAIN_MEAL,
	SNACK_DRINK
}
