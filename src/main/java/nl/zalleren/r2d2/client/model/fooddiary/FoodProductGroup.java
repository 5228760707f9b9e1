package nl.zalleren.r2d2.client.model.fooddiary;

/**
 * A product group of the food database. In the product groups file it is the array
 * [code, description].
 */
public class FoodProductGroup {
	private int code;
	private String description;

	public FoodProductGroup() {
	}

	public int getCode() {
		return code;
	}

	public void setCode(Integer code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "[" + code + ":" + description + "]";
	}
}
