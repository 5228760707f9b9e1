/*
 * Tests FoodDatabaseSearcher on a small FoodDatabase built inside the test. getTerms turns a query
 * into lower-case terms with accents removed, split at spaces and hyphens. search keeps each
 * display name that contains every term. Each display name of a product is matched and ranked on
 * its own, and setEntries with past diary entries moves the names chosen there to the front.
 */
package nl.zalleren.r2d2.client.fooddiary;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodProduct;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The product search of the food diary: terms, matching and ranking. */
public class FoodDatabaseSearcherTest {
	/**
	 * A product may carry several display names, and each one can appear as a separate match.
	 */
	private static FoodProduct product(int code, String... names) {
		FoodProduct product = new FoodProduct();
		product.setCode(code);
		for (String name : names)
			product.addDisplayName(name);
		return product;
	}

	/**
	 * Reduces the matches to their display names, so the assertions compare the ranking order.
	 */
	private static List<String> names(List<FoodDatabaseSearcher.Match> matches) {
		List<String> result = new ArrayList<>();
		for (FoodDatabaseSearcher.Match match : matches)
			result.add(match.getDisplayName());
		return result;
	}

	/**
	 * The product code together with the display name identifies which name of a product was
	 * chosen.
	 */
	private static FoodDiaryEntry entry(int code, String name) {
		FoodDiaryEntry entry = new FoodDiaryEntry();
		entry.setProductCode(code);
		entry.setProductName(name);
		return entry;
	}

	@Test
	public void matchesAllTermsAndRanksChosenThenPrefixThenName() {
		FoodDatabase db = new FoodDatabase();
		db.addProduct(product(1, "Crème brûlée"));
		db.addProduct(product(2, "Apple pie", "Pie, apple"));
		db.addProduct(product(3, "Green apple"));
		db.addProduct(product(4, "Apple juice"));
		FoodDatabaseSearcher searcher = new FoodDatabaseSearcher(db);

		// The terms are copied into a list so that their order can be compared with List.of.
		assertEquals(List.of("creme", "brulee"), new ArrayList<>(searcher.getTerms("CRÈME-Brûlée")));
		// Term order in the query does not matter for matching.
		assertEquals(List.of("Crème brûlée"), names(searcher.search(searcher.getTerms("brulee creme"))));
		// every display name counts on its own; names starting with the first term come first
		assertEquals(List.of("Apple juice", "Apple pie", "Green apple", "Pie, apple"),
				names(searcher.search(searcher.getTerms("apple"))));
		// Only the two names of product 2 contain both "pie" and "apple"; "Pie, apple" begins with
		// the first term "pie", so it ranks first.
		assertEquals(List.of("Pie, apple", "Apple pie"),
				names(searcher.search(searcher.getTerms("pie apple"))));

		// names the user chose recently come first, and alone without terms
		searcher.setEntries(List.of(entry(3, "Green apple"), entry(3, "Green apple"),
				entry(2, "Pie, apple")));
		// The two chosen names lead, Green apple ahead of Pie, apple. The unchosen names follow,
		// ranked as before: Apple juice, then Apple pie.
		assertEquals(List.of("Green apple", "Pie, apple", "Apple juice", "Apple pie"),
				names(searcher.search(searcher.getTerms("apple"))));
		// A blank query yields no terms, and then only the chosen names are returned.
		assertEquals(List.of("Green apple", "Pie, apple"), names(searcher.search(searcher.getTerms(" "))));
	}
}
