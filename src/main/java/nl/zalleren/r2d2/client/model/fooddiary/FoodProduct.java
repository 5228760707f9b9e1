package nl.zalleren.r2d2.client.model.fooddiary;

import java.util.ArrayList;
import java.util.List;

/**
 * A food product from the database.
 * 
 */
public class FoodProduct {
	/**
	 * Identity rests on code alone, since equals and hashCode ignore names, group, nutrients,
	 * amount and measures, so products with equal codes are interchangeable in sets and maps.
	 */
	private int code;
	/**
	 * Both lists start empty so the add methods work on a new product, and setting either one to
	 * null makes its add method throw.
	 */
	private List<String> displayNames = new ArrayList<>();
	private FoodProductGroup productGroup;
	private double carbohydrates;
	private double kilocalories;
	private double proteins;
	private double sugar;
	private double starch;
	private double fat;
	private int amount;
	private FoodUnit unit;
	private List<FoodMeasure> measures = new ArrayList<>();
	
	/**
	 * Constructor.
	 */
	public FoodProduct() {
	}

	/**
	 * Returns the code.
	 * 
	 * @return the code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Set the code.
	 * 
	 * @param code the code
	 */
	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Returns the displayNames.
	 * 
	 * @return the displayNames
	 */
	public List<String> getDisplayNames() {
		// Returns the live list, so changes made by the caller alter this product.
		return displayNames;
	}

	/**
	 * Set the displayNames.
	 * 
	 * @param displayNames the displayNames
	 */
	public void setDisplayNames(List<String> displayNames) {
		// Keeps the given list itself, not a copy.
		this.displayNames = displayNames;
	}

	/**
	 * Add a displayName.
	 * 
	 * @param displayName the displayName
	 */
	public void addDisplayName(String displayName) {
		displayNames.add(displayName);
	}

	/**
	 * Returns the productGroup.
	 * 
	 * @return the productGroup
	 */
	public FoodProductGroup getProductGroup() {
		return productGroup;
	}

	/**
	 * Set the productGroup.
	 * 
	 * @param productGroup the productGroup
	 */
	public void setProductGroup(FoodProductGroup productGroup) {
		this.productGroup = productGroup;
	}

	/**
	 * Returns the carbohydrates.
	 * 
	 * @return the carbohydrates
	 */
	public double getCarbohydrates() {
		return carbohydrates;
	}

	/**
	 * Set the carbohydrates.
	 * 
	 * @param carbohydrates the carbohydrates
	 */
	public void setCarbohydrates(double carbohydrates) {
		this.carbohydrates = carbohydrates;
	}

	/**
	 * Returns the kilocalories.
	 * 
	 * @return the kilocalories
	 */
	public double getKilocalories() {
		return kilocalories;
	}

	/**
	 * Set the kilocalories.
	 * 
	 * @param kilocalories the kilocalories
	 */
	public void setKilocalories(double kilocalories) {
		this.kilocalories = kilocalories;
	}

	/**
	 * Returns the proteins.
	 * 
	 * @return the proteins
	 */
	public double getProteins() {
		return proteins;
	}

	/**
	 * Set the proteins.
	 * 
	 * @param proteins the proteins
	 */
	public void setProteins(double proteins) {
		this.proteins = proteins;
	}
	
	/**
	 * Returns the sugar.
	 * 
	 * @return the sugar
	 */
	public double getSugar() {
		return sugar;
	}

	/**
	 * Set the sugar.
	 * 
	 * @param sugar the sugar
	 */
	public void setSugar(double sugar) {
		this.sugar = sugar;
	}
	
	public double getStarch() {
		return starch;
	}

	public void setStarch(double starch) {
		this.starch = starch;
	}

	/**
	 * Returns the fat.
	 * 
	 * @return the fat
	 */
	public double getFat() {
		return fat;
	}

	/**
	 * Set the fat.
	 * 
	 * @param fat the fat
	 */
	public void setFat(double fat) {
		this.fat = fat;
	}

	/**
	 * Returns the amount.
	 * 
	 * @return the amount
	 */
	public int getAmount() {
		return amount;
	}

	/**
	 * Set the amount.
	 * 
	 * @param amount the amount
	 */
	public void setAmount(int amount) {
		this.amount = amount;
	}

	/**
	 * Returns the unit.
	 * 
	 * @return the unit
	 */
	public FoodUnit getUnit() {
		return unit;
	}

	/**
	 * Set the unit.
	 * 
	 * @param unit the unit
	 */
	public void setUnit(FoodUnit unit) {
		this.unit = unit;
	}

	/**
	 * Returns the measures.
	 * 
	 * @return the measures
	 */
	public List<FoodMeasure> getMeasures() {
		// Returns the live list, which is shared in the same way as the display names.
		return measures;
	}

	/**
	 * Set the measures.
	 * 
	 * @param measures the measures
	 */
	public void setMeasures(List<FoodMeasure> measures) {
		this.measures = measures;
	}

	/**
	 * Add a measure.
	 * 
	 * @param measure the measure
	 */
	public void addMeasure(FoodMeasure measure) {
		measures.add(measure);
	}
	
	@Override
	public int hashCode() {
		// Consistent with equals, which compares only the code.
		return code;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain FoodProduct
		// with the same code.
		if (getClass() != obj.getClass())
			return false;
		FoodProduct other = (FoodProduct) obj;
		return code == other.code;
	}

	@Override
	public String toString() {
		// For example, code 42 with display names Apple and Pear prints [42:[Apple, Pear]].
		return "[" + code + ":" + displayNames + "]";
	}
}
