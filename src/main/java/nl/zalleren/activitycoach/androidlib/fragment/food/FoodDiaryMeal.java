/*
 * Holds the diary entries for one meal type at one time, kept in a set ordered by
 * FoodDiaryEntry.DefaultComparator. Entries are added directly, or replaced and deleted by
 * matching IDs, and meals sort by time and then meal type.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.MealType;

import org.joda.time.LocalDateTime;

/**
 * All entries for a meal at a specific time. This includes the time/date and
 * meal type of the meal.
 */
public class FoodDiaryMeal {
	private MealType mealType;
	private LocalDateTime time;

	/**
	 * The comparator also decides duplicates, so adding an entry that compares equal to one
	 * already held leaves the set unchanged.
	 */
	private TreeSet<FoodDiaryEntry> entries;

	public FoodDiaryMeal(MealType mealType, LocalDateTime time) {
		this.mealType = mealType;
		this.time = time;
		this.entries =
				new TreeSet<>(new FoodDiaryEntry.DefaultComparator());
	}

	public MealType getMealType() {
		return mealType;
	}

	public LocalDateTime getTime() {
		return time;
	}

	public TreeSet<FoodDiaryEntry> getEntries() {
		return entries;
	}

	public void addEntry(FoodDiaryEntry entry) {
		entries.add(entry);
	}

	public void updateEntry(FoodDiaryEntry entry) {
		// Removes every entry with the same ID before adding, so the sorted set holds the updated
		// entry in its new position. Removal goes through the iterator to avoid
		// ConcurrentModificationException.
		for (Iterator<FoodDiaryEntry> it = entries.iterator(); it.hasNext();) {
			if (it.next().getId().equals(entry.getId())) it.remove();
		}
		entries.add(entry);
	}

	/**
	 * Delete the entry with the same ID as this entry.
	 *
	 * @param entry entry
	 */
	public void deleteEntry(FoodDiaryEntry entry) {
		for (Iterator<FoodDiaryEntry> it = entries.iterator(); it.hasNext();) {
			if (it.next().getId().equals(entry.getId())) it.remove();
		}
	}

	public boolean containsProductQuantity(FoodDiaryEntry entry) {
		// Linear scan that stops at the first candidate with the same product and quantity.
		for (FoodDiaryEntry candidate : entries) {
			if (candidate.isEqualProductQuantity(entry)) return true;
		}
		return false;
	}

	public static class DefaultComparator
			implements Comparator<FoodDiaryMeal> {
		@Override
		public int compare(FoodDiaryMeal meal1, FoodDiaryMeal meal2) {
			int diff = meal1.time.compareTo(meal2.time);
			if (diff != 0) return diff;
			// Only meals with equal times reach this tiebreak.
			return meal1.mealType.compareTo(meal2.mealType);
		}
	}
}
