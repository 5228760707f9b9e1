package nl.zalleren.activitycoach.androidlib.fragment.food;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * The food diary entries of one date, grouped into meals. A meal holds the entries with the same
 * meal type and time. Meals are created when an entry is added and dropped when their last entry
 * is removed. The meals are sorted by {@link FoodDiaryMeal.DefaultComparator}.
 */
public class FoodDiaryDate {
	private LocalDate date;
	private List<FoodDiaryMeal> meals = new ArrayList<>();

	public FoodDiaryDate(LocalDate date) {
		this.date = date;
	}

	public LocalDate getDate() {
		return date;
	}

	/**
	 * Returns the meals of this date. The list can be changed.
	 *
	 * @return the meals
	 */
	public List<FoodDiaryMeal> getMeals() {
		return meals;
	}

	/**
	 * Returns the meal with the specified type and time, or null if there is no such meal.
	 *
	 * @param type the meal type
	 * @param time the time of the meal
	 * @return the meal or null
	 */
	public FoodDiaryMeal getMeal(MealType type, LocalTime time) {
		for (FoodDiaryMeal meal : meals) {
			if (meal.getMealType() == type &&
					meal.getTime().toLocalTime().isEqual(time)) {
				return meal;
			}
		}
		return null;
	}

	/**
	 * Returns the latest meal of the specified type before the specified time. If the time is
	 * null, it returns the latest meal of that type. If there is no such meal, it returns null.
	 *
	 * @param type the meal type
	 * @param before the time before which the meal should be, or null
	 * @return the meal or null
	 */
	public FoodDiaryMeal getPreviousMeal(MealType type, LocalTime before) {
		for (int i = meals.size() - 1; i >= 0; i--) {
			FoodDiaryMeal meal = meals.get(i);
			if (meal.getMealType() != type)
				continue;
			if (before == null || meal.getTime().toLocalTime().isBefore(before))
				return meal;
		}
		return null;
	}

	/**
	 * Returns all entries of the meals with the specified type.
	 *
	 * @param type the meal type
	 * @return the entries
	 */
	public List<FoodDiaryEntry> getEntriesForMealType(MealType type) {
		List<FoodDiaryEntry> result = new ArrayList<>();
		for (FoodDiaryMeal meal : meals) {
			if (meal.getMealType() == type)
				result.addAll(meal.getEntries());
		}
		return result;
	}

	/**
	 * Adds an entry to the meal with its meal type and time. The meal is created if needed.
	 *
	 * @param entry the entry
	 */
	public void addEntry(FoodDiaryEntry entry) {
		MealType type = MealType.valueOf(entry.getMealType());
		LocalDateTime time = entry.toLocalDateTime();
		FoodDiaryMeal meal = getMeal(type, time.toLocalTime());
		if (meal == null) {
			meal = new FoodDiaryMeal(type, time);
			meals.add(meal);
			Collections.sort(meals, new FoodDiaryMeal.DefaultComparator());
		}
		meal.addEntry(entry);
	}

	/**
	 * Replaces the entry with the same ID. The meal type or time of the entry may have changed,
	 * so the old entry is removed from any meal and the new entry is added.
	 *
	 * @param entry the updated entry
	 */
	public void updateEntry(FoodDiaryEntry entry) {
		deleteEntry(entry);
		addEntry(entry);
	}

	/**
	 * Deletes the entry with the same ID. A meal without entries is removed.
	 *
	 * @param entry the entry
	 */
	public void deleteEntry(FoodDiaryEntry entry) {
		for (Iterator<FoodDiaryMeal> it = meals.iterator(); it.hasNext();) {
			FoodDiaryMeal meal = it.next();
			meal.deleteEntry(entry);
			if (meal.getEntries().isEmpty())
				it.remove();
		}
	}
}
