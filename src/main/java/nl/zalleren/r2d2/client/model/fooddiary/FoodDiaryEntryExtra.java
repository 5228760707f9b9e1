package nl.zalleren.r2d2.client.model.fooddiary;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An object holding extra data included with a {@link FoodDiaryEntry}.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FoodDiaryEntryExtra {
	private String foodDbId;
	
	public FoodDiaryEntryExtra() {
		// Until setFoodDbId is called, the id is this default rather than null.
		foodDbId = "nl_nevo";
	}
	
	public String getFoodDbId() {
		return foodDbId;
	}

	public void setFoodDbId(String foodDbId) {
		this.foodDbId = foodDbId;
	}
}
