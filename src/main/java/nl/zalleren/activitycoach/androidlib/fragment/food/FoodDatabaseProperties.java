/*
 * Maps a food database id to fixed lists of product group numbers that mark a food as potato,
 * vegetable or meat. get builds a two-entry lookup table on its first call and returns null for
 * any other id. Each getter returns a newly created array on every call, so callers may change it.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

import java.util.HashMap;
import java.util.Map;

public abstract class FoodDatabaseProperties {
	private static Map<String,FoodDatabaseProperties> propertiesMap;

	public abstract boolean hasProductGroups();

	public abstract int[] getProductGroupsPotato();

	public abstract int[] getProductGroupsVegetable();

	public abstract int[] getProductGroupsMeat();

	/**
	 * Returns null for an unknown id, so callers must check before using the result.
	 */
	public static FoodDatabaseProperties get(String foodDbId) {
		if (propertiesMap == null) {
			propertiesMap = new HashMap<>();
			propertiesMap.put("nl_nevo", new FoodDatabasePropertyNLNevo());
			propertiesMap.put("pt_insa_tca",
					new FoodDatabasePropertyPTInsaTca());
		}
		return propertiesMap.get(foodDbId);
	}

	private static class FoodDatabasePropertyNLNevo
			extends FoodDatabaseProperties {
		@Override
		public boolean hasProductGroups() {
			return true;
		}

		@Override
		public int[] getProductGroupsPotato() {
			// A group number can fall in several categories; here 18 is in all three lists.
			return new int[] { 1, 8, 18 };
		}

		@Override
		public int[] getProductGroupsVegetable() {
			return new int[] { 9, 16, 18 };
		}

		@Override
		public int[] getProductGroupsMeat() {
			return new int[] { 5, 14, 16, 18, 22, 23 };
		}
	}

	private static class FoodDatabasePropertyPTInsaTca
			extends FoodDatabaseProperties {
		@Override
		public boolean hasProductGroups() {
			return true;
		}

		@Override
		public int[] getProductGroupsPotato() {
			// Group 15 appears in all three lists for this database.
			return new int[] { 7, 15, 19 };
		}

		@Override
		public int[] getProductGroupsVegetable() {
			return new int[] { 10, 15, 17 };
		}

		@Override
		public int[] getProductGroupsMeat() {
			return new int[] { 6, 10, 13, 14, 15 };
		}
	}
}
