/*
 * Represents one food diary record as a LocalTimeSample whose annotated fields are stored as
 * database columns. It keeps codes and names of the product and measure along with computed
 * nutrient values. Free-form extra data lives in a FoodDiaryEntryExtra object: getExtra serializes
 * it to JSON on every call and setExtra parses JSON into it. isEqualProductQuantity compares the
 * logged quantity between entries. DefaultComparator orders entries by time, meal type and order.
 */
package nl.zalleren.r2d2.client.model.fooddiary;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.Comparator;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;

/**
 * A meal part logged by the user in a food diary. This object represents the
 * actual data logged by the user, such as a food product, measure and amount.
 */
public class FoodDiaryEntry extends LocalTimeSample {
	/**
	 * Indexed for lookups. It may hold a MealType constant name or any other string, and
	 * DefaultComparator handles both.
	 */
	@DatabaseField(index=true, value=DatabaseType.STRING)
	private String mealType;
	
	@DatabaseField(DatabaseType.INT)
	private int order;
	
	@DatabaseField(DatabaseType.INT)
	private int productCode;
	
	@DatabaseField(DatabaseType.TEXT)
	private String productName;
	
	@DatabaseField(DatabaseType.INT)
	private int measureCode;
	
	@DatabaseField(DatabaseType.TEXT)
	private String measureName;
	
	@DatabaseField(DatabaseType.INT)
	private int measureCount;
	
	@DatabaseField(DatabaseType.STRING)
	private String measureUnit;
	
	@DatabaseField(DatabaseType.DOUBLE)
	private double measureUnitCount;
	
	@DatabaseField(DatabaseType.DOUBLE)
	private double kilocalories;
	
	@DatabaseField(DatabaseType.DOUBLE)
	private double carbohydrates;
	
	@DatabaseField(DatabaseType.INT)
	private int foodDbVersion;
	
	@DatabaseField(DatabaseType.LONG)
	private long createdTime;
	
	@DatabaseField(DatabaseType.STRING)
	private String createdTimeZone;
	
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String extra;
	
	/**
	 * Starts as an empty extra object so getExtra and isEqualProductQuantity work before setExtra
	 * is ever called.
	 */
	private FoodDiaryEntryExtra extraObject = new FoodDiaryEntryExtra();

	public FoodDiaryEntry() {
	}

	public FoodDiaryEntry(String userId, LocalDateTime time) {
		super(userId, time);
	}

	public String getMealType() {
		return mealType;
	}

	public void setMealType(String mealType) {
		this.mealType = mealType;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getProductCode() {
		return productCode;
	}

	public void setProductCode(int productCode) {
		this.productCode = productCode;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public int getMeasureCode() {
		return measureCode;
	}

	public void setMeasureCode(int measureCode) {
		this.measureCode = measureCode;
	}

	public String getMeasureName() {
		return measureName;
	}

	public void setMeasureName(String measureName) {
		this.measureName = measureName;
	}

	public int getMeasureCount() {
		return measureCount;
	}

	public void setMeasureCount(int measureCount) {
		this.measureCount = measureCount;
	}

	public String getMeasureUnit() {
		return measureUnit;
	}

	public void setMeasureUnit(String measureUnit) {
		this.measureUnit = measureUnit;
	}

	public double getMeasureUnitCount() {
		return measureUnitCount;
	}

	public void setMeasureUnitCount(double measureUnitCount) {
		this.measureUnitCount = measureUnitCount;
	}

	public double getKilocalories() {
		return kilocalories;
	}

	public void setKilocalories(double kilocalories) {
		this.kilocalories = kilocalories;
	}

	public double getCarbohydrates() {
		return carbohydrates;
	}

	public void setCarbohydrates(double carbohydrates) {
		this.carbohydrates = carbohydrates;
	}

	public int getFoodDbVersion() {
		return foodDbVersion;
	}

	public void setFoodDbVersion(int foodDbVersion) {
		this.foodDbVersion = foodDbVersion;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public String getCreatedTimeZone() {
		return createdTimeZone;
	}

	public void setCreatedTimeZone(String createdTimeZone) {
		this.createdTimeZone = createdTimeZone;
	}

	/**
	 * Generated fresh from extraObject on every call, so later changes to extraObject show up in
	 * the next result.
	 */
	public String getExtra() {
		return JsonMapper.generate(extraObject);
	}

	/**
	 * A null value resets to an empty extra object. If parsing throws, the assignment never
	 * happens and the previous extraObject stays.
	 */
	public void setExtra(String extra) throws ParseException {
		if (extra == null) {
			this.extraObject = new FoodDiaryEntryExtra();
		} else {
			this.extraObject = JsonMapper.parse(extra,
					FoodDiaryEntryExtra.class);
		}
	}

	public FoodDiaryEntryExtra getExtraObject() {
		return extraObject;
	}

	public void setExtraObject(FoodDiaryEntryExtra extraObject) {
		this.extraObject = extraObject;
	}

	/**
	 * Returns whether this entry logs the same product quantity as another.
	 * 
	 * @param entry the other entry
	 * @return whether this entry logs the same product quantity as another.
	 */
	public boolean isEqualProductQuantity(FoodDiaryEntry entry) {
		// Compares meal type, product code and name, measure code, name and count, and food
		// database id. Time, order, nutrients, measureUnit and measureUnitCount are ignored. A
		// null mealType, productName, measureName or food database id on this entry throws a
		// NullPointerException.
		if (!this.mealType.equals(entry.mealType)) {
			return false;
		}
		if (this.productCode != entry.productCode) {
			return false;
		}
		if (!this.productName.equals(entry.productName)) {
			return false;
		}
		if (this.measureCode != entry.measureCode) {
			return false;
		}
		if (!this.measureName.equals(entry.measureName)) {
			return false;
		}
		if (this.measureCount != entry.measureCount) {
			return false;
		}
		if (!this.extraObject.getFoodDbId().equals(
				entry.extraObject.getFoodDbId())) {
			return false;
		}
		return true;
	}
	
	/**
	 * Compares two {@link FoodDiaryEntry} objects by their time, then by meal
	 * type and finally by order. The meal type is compared based on the
	 * {@link MealType} value if the meal type is one of those, otherwise the
	 * meal type string itself is compared.
	 */
	public static class DefaultComparator implements
			Comparator<FoodDiaryEntry> {
		@Override
		public int compare(FoodDiaryEntry e1, FoodDiaryEntry e2) {
			// Time decides first; meal type and order only break ties.
			int timeDiff = e1.toLocalDateTime().compareTo(
					e2.toLocalDateTime());
			if (timeDiff != 0) return timeDiff;
			
			MealType mealType1 = null;
			MealType mealType2 = null;
			// valueOf throws IllegalArgumentException for a string that is not a constant name,
			// and that case leaves the variable null. A null meal type makes valueOf throw
			// NullPointerException instead, which is not caught here.
			try {
				mealType1 = MealType.valueOf(e1.getMealType());
			} catch (IllegalArgumentException e) {
				// Ignore
			}
			try {
				mealType2 = MealType.valueOf(e2.getMealType());
			} catch (IllegalArgumentException e) {
				// Ignore
			}
			
			int mealTypeDiff;
			// Known meal types compare in MealType declaration order and sort before unknown ones.
			// For example, a known type against "brunch" gives -1, and two unknown strings compare
			// alphabetically.
			if (mealType1 != null && mealType2 != null) {
				mealTypeDiff = mealType1.compareTo(mealType2);
			} else if (mealType1 != null) {
				mealTypeDiff = -1;
			} else if (mealType2 != null) {
				mealTypeDiff = 1;
			} else {
				mealTypeDiff = e1.getMealType().compareTo(e2.getMealType());
			}
			if (mealTypeDiff != 0) return mealTypeDiff;
			
			// Explicit comparisons give ascending order; equal order values give 0.
			if (e1.getOrder() < e2.getOrder()) return -1;
			if (e1.getOrder() > e2.getOrder()) return 1;
			return 0;
		}
	}
}
