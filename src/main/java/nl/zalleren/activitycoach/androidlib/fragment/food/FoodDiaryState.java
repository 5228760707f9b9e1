package nl.zalleren.activitycoach.androidlib.fragment.food;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryPreferences;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * The state of the food diary fragment. It contains a cache of data for the
 * Food Diary user interface.
 */
public class FoodDiaryState {
	/**
	 * Whether data was loaded for this state.
	 */
	private boolean dataLoaded = false;

	/**
	 * Whether the food database was loaded.
	 */
	private boolean foodDbSet = false;

	/**
	 * The food database.
	 */
	private FoodDatabase foodDb = null;

	/**
	 * A map of dates with entries.
	 */
	private Map<LocalDate,FoodDiaryDate> dateMap = new HashMap<>();

	/**
	 * The Food Diary preferences.
	 */
	private FoodDiaryPreferences preferences;

	public boolean isDataLoaded() {
		return dataLoaded;
	}

	public void setDataLoaded(boolean dataLoaded) {
		this.dataLoaded = dataLoaded;
	}

	public boolean isFoodDbSet() {
		return foodDbSet;
	}

	public void setFoodDbSet(boolean foodDbSet) {
		this.foodDbSet = foodDbSet;
	}

	public FoodDatabase getFoodDb() {
		return foodDb;
	}

	public void setFoodDb(FoodDatabase foodDb) {
		this.foodDb = foodDb;
	}

	public FoodDiaryPreferences getPreferences() {
		return preferences;
	}

	public void setPreferences(FoodDiaryPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Returns the entries for the type of meal in the dates between
	 * startDate (inclusive) and endDate (exclusive).
	 *
	 * @param mealType the meal type
	 * @param startDate the inclusive start date to get entries
	 * @param endDate the exclusive end date to get entries
	 * @return the entries for the date range and meal type
	 */
	public List<FoodDiaryEntry> getEntriesForMealType(MealType mealType,
			LocalDate startDate, LocalDate endDate) {
		// HashMap keys have no order, so they are sorted first. The loop can then return at the
		// first date on or after endDate. For example, start 3 Jan and end 5 Jan gives the entries
		// of 3 and 4 Jan.
		List<LocalDate> dates = new ArrayList<>(dateMap.keySet());
		Collections.sort(dates);
		List<FoodDiaryEntry> entries = new ArrayList<>();
		for (LocalDate date : dates) {
			if (date.isBefore(startDate)) continue;
			if (!date.isBefore(endDate)) return entries;
			FoodDiaryDate foodDiaryDate = dateMap.get(date);
			entries.addAll(foodDiaryDate.getEntriesForMealType(mealType));
		}
		return entries;
	}

	/**
	 * Returns the Food Diary entries for the date in the cache, or null if no
	 * entries were found.
	 *
	 * @param date the date to get entries
	 * @return the Food Diary entries for the date in the cache, or null if no
	 * entries were found
	 */
	public FoodDiaryDate getDateEntries(LocalDate date) {
		return dateMap.get(date);
	}

	/**
	 * Returns the meal in the Food Diary state for the meal type and time, or
	 * null if it was not found.
	 *
	 * @param type the meal type
	 * @param time the meal time
	 * @return the meal in the food diary
	 */
	public FoodDiaryMeal getMeal(MealType type, LocalDateTime time) {
		// A null result also covers dates that were never loaded and dates that updateCacheRange
		// has evicted.
		FoodDiaryDate date = dateMap.get(time.toLocalDate());
		if (date == null) return null;
		return date.getMeal(type, time.toLocalTime());
	}

	/**
	 * Walks the cached dates from newest to oldest, starting at the date of the time. On that date
	 * only meals before the time count. On earlier dates a null time part means any time of day.
	 * Returns the first match, or null if no cached date has one.
	 */
	public FoodDiaryMeal getPreviousMeal(MealType type, LocalDateTime time) {
		List<LocalDate> dates = new ArrayList<>(dateMap.keySet());
		Collections.sort(dates);
		LocalDate timeDate = time.toLocalDate();
		for (int i=dates.size()-1; i>=0; i--) {
			LocalDate date = dates.get(i);
			if (date.isAfter(timeDate)) {
				// Skip dates after the time
				continue;
			}
			FoodDiaryDate dateEntries = dateMap.get(date);
			LocalTime beforeTimePart = null;
			if (date.isEqual(timeDate)) {
				// On the same date only search meals before the time
				beforeTimePart = time.toLocalTime();
			}
			FoodDiaryMeal meal =
					dateEntries.getPreviousMeal(type, beforeTimePart);
			if (meal != null) return meal;
		}
		return null;
	}

	/**
	 * Returns the entry in the Food Diary state for the meal type, time and
	 * entry ID, or null if it was not found.
	 *
	 * @param type the meal type
	 * @param time the meal time
	 * @param entryId the entry ID
	 * @return the entry in the Food Diary
	 */
	public FoodDiaryEntry getEntry(MealType type, LocalDateTime time,
			String entryId) {
		FoodDiaryMeal meal = getMeal(type, time);
		if (meal == null) return null;
		for (FoodDiaryEntry entry : meal.getEntries()) {
			if (entry.getId().equals(entryId)) {
				return entry;
			}
		}
		return null;
	}

	/**
	 * Adds the entry to the food diary cache.
	 *
	 * @param entry the entry to add
	 */
	public void addEntry(FoodDiaryEntry entry) {
		LocalDate date = entry.toLocalDateTime().toLocalDate();
		FoodDiaryDate dateEntries = dateMap.get(date);
		// A date bucket is created the first time an entry falls on that date.
		if (dateEntries == null) {
			dateEntries = new FoodDiaryDate(date);
			dateMap.put(date, dateEntries);
		}
		dateEntries.addEntry(entry);
	}

	/**
	 * Replaces the updated entry with the entry with the same ID in the state.
	 *
	 * @param entry the updated entry
	 */
	public void updateEntry(FoodDiaryEntry entry) {
		LocalDate date = entry.toLocalDateTime().toLocalDate();
		// Only the bucket for the entry's current date is searched and updated.
		FoodDiaryDate dateEntries = dateMap.get(date);
		if (dateEntries == null) {
			dateEntries = new FoodDiaryDate(date);
			dateMap.put(date, dateEntries);
		}
		dateEntries.updateEntry(entry);
	}

	/**
	 * Deletes the entry from the food diary state.
	 *
	 * @param entry the entry to remove
	 */
	public void deleteEntry(FoodDiaryEntry entry) {
		LocalDate date = entry.toLocalDateTime().toLocalDate();
		FoodDiaryDate dateEntries = dateMap.get(date);
		// Nothing is cached for this date, so there is nothing to delete.
		if (dateEntries == null) return;
		dateEntries.deleteEntry(entry);
		// Remove the date if it has no more meals
		if (dateEntries.getMeals().isEmpty()) {
			dateMap.remove(date);
		}
	}

	/**
	 * Removes the meal from the state.
	 *
	 * @param meal the meal to remove
	 */
	public void removeMeal(FoodDiaryMeal meal) {
		LocalDate date = meal.getTime().toLocalDate();
		FoodDiaryDate dateEntries = dateMap.get(date);
		if (dateEntries == null) return;
		// Removes the meal as a whole, with all its entries.
		dateEntries.getMeals().remove(meal);
		// Remove the date if it has no more meals
		if (dateEntries.getMeals().isEmpty()) {
			dateMap.remove(date);
		}
	}

	/**
	 * Keeps CACHE_DAY_COUNT days ending at currentDate, inclusive. With 30 days and currentDate 30
	 * Jan, minCacheDate is 1 Jan, so 31 Dec is removed. Dates after currentDate are kept.
	 */
	public void updateCacheRange(LocalDate currentDate) {
		LocalDate minCacheDate =
				currentDate.minusDays(FoodDiaryUtils.CACHE_DAY_COUNT-1);
		// Remove entries more than CACHE_DAY_COUNT days in the past
		for (LocalDate date : new ArrayList<>(dateMap.keySet())) {
			if (date.isBefore(minCacheDate)) dateMap.remove(date);
		}
	}
}
