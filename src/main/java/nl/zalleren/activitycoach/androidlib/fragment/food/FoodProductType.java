/*
 * Lists five food product categories, one of them named ALL.
 */
package nl.zalleren.activitycoach.androidlib.fragment.food;

public enum FoodProductType {
	ALL,
	POTATO_RICE_PASTA,
	VEGETABLES,
	MEAT,
	OTHER
}
