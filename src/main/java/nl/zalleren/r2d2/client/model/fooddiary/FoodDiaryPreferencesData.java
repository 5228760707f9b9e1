package nl.zalleren.r2d2.client.model.fooddiary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Arrays;
import java.util.List;

/**
 * Contains food diary-specific preferences for a user.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FoodDiaryPreferencesData {
	public static final String NUTRIENT_CARBOHYDRATES = "carbohydrates";
	public static final String NUTRIENT_KILOCALORIES = "kilocalories";
	
	/**
	 * Order matters because the first entry is the default nutrient unit.
	 */
	public static final List<String> NUTRIENTS = Arrays.asList(
			NUTRIENT_CARBOHYDRATES,
			NUTRIENT_KILOCALORIES
	);
	
	/**
	 * Null means no food database has been chosen, and unlike FoodDiaryEntryExtra there is no
	 * default.
	 */
	private String foodDbId = null;
	private String nutrientUnit = NUTRIENTS.get(0);
	
	public FoodDiaryPreferencesData() {
		// Do nothing
	}

	/**
	 * Returns the foodDbId.
	 * 
	 * @return the foodDbId
	 */
	public String getFoodDbId() {
		return foodDbId;
	}

	/**
	 * Sets the foodDbId.
	 * 
	 * @param foodDbId the foodDbId
	 */
	public void setFoodDbId(String foodDbId) {
		this.foodDbId = foodDbId;
	}

	/**
	 * Returns the nutrientUnit, which is one of:
	 * <ul>
	 *     <li>{@link #NUTRIENT_CARBOHYDRATES}</li>
	 *     <li>{@link #NUTRIENT_KILOCALORIES}</li>
	 * </ul>
	 * 
	 * @return the nutrientUnit, which is one of:
	 * <ul>
	 *     <li>{@link #NUTRIENT_CARBOHYDRATES}</li>
	 *     <li>{@link #NUTRIENT_KILOCALORIES}</li>
	 * </ul>
	 */
	public String getNutrientUnit() {
		return nutrientUnit;
	}

	/**
	 * Sets the nutrientUnit, which is one of:
	 * <ul>
	 *     <li>{@link #NUTRIENT_CARBOHYDRATES}</li>
	 *     <li>{@link #NUTRIENT_KILOCALORIES}</li>
	 * </ul>
	 * 
	 * @param nutrientUnit the nutrientUnit, which is one of:
	 * <ul>
	 *     <li>{@link #NUTRIENT_CARBOHYDRATES}</li>
	 *     <li>{@link #NUTRIENT_KILOCALORIES}</li>
	 * </ul>
	 */
	public void setNutrientUnit(String nutrientUnit) {
		// The value is not checked against NUTRIENTS, so any string, including null, is stored as
		// given.
		this.nutrientUnit = nutrientUnit;
	}
}
