package nl.zalleren.r2d2.client.model.fooddiary;

/**
 * A portion measure of the food database, e.g. a cup of 200 ml. In the measures file of the food
 * database it is the array [code, description, amount, unit, equalsUnit], for example
 * [3, "cup", 200, "ML", false]. If equalsUnit is true, the measure is the unit itself (e.g.
 * "gram").
 */
public class FoodMeasure {
	private int code;
	private String description;
	private double amount;
	private FoodUnit unit;
	private boolean equalsUnit = false;

	public FoodMeasure() {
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

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public FoodUnit getUnit() {
		return unit;
	}

	public void setUnit(FoodUnit unit) {
		this.unit = unit;
	}

	public boolean isEqualsUnit() {
		return equalsUnit;
	}

	public void setEqualsUnit(Boolean equalsUnit) {
		this.equalsUnit = equalsUnit;
	}

	@Override
	public String toString() {
		return "[" + code + ":" + description + "]";
	}
}
