package nl.zalleren.r2d2.client.fooddiary;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import nl.zalleren.r2d2.client.model.fooddiary.FoodDatabase;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.fooddiary.FoodProduct;

/**
 * Searches products by name in a {@link FoodDatabase}. The database is read by FoodDatabase from
 * its three JSON files (measures, product groups, products). A product is a positional array
 * whose second item is the list of its display names, e.g.
 * {@code [101, ["Apple", "Apple, raw"], 5, 12.0, 52.0, 0.3, 10.4, 0.0, 0.2, 100, "G", [3]]}.
 * Every display name is searched separately, so a product can match under several names.
 *
 * <p>The typed text is split into terms: lower case, accents removed, split at every character
 * that is not a letter or digit ("Crème brûlée" gives "creme", "brulee"). A display name matches
 * if it contains every term. Matches are ranked by how often the user chose that product under
 * that name in the recent entries (see {@link #setEntries(List)}), then names that start with
 * the first term, then alphabetically. Without terms the result contains the names that the
 * user chose recently.</p>
 *
 * <p>A search runs on a worker thread and can be stopped with {@link #cancel()} from another
 * thread.</p>
 */
public class FoodDatabaseSearcher {
	private FoodDatabase database;
	private Map<FoodProductNameKey,Integer> productCountMap = new HashMap<>();
	private Set<Integer> productGroups = null;
	private volatile boolean cancelled = false;

	public FoodDatabaseSearcher(FoodDatabase database) {
		this.database = database;
	}

	/**
	 * Restricts the search to products of the specified product groups.
	 *
	 * @param productGroups the codes of the product groups
	 */
	public void setProductGroups(int[] productGroups) {
		this.productGroups = new HashSet<>();
		for (int group : productGroups) {
			this.productGroups.add(group);
		}
	}

	/**
	 * Sets the recent food diary entries. They determine how often each product was chosen under
	 * each name.
	 *
	 * @param entries the recent entries
	 */
	public void setEntries(List<FoodDiaryEntry> entries) {
		Map<FoodProductNameKey,Integer> counts = new HashMap<>();
		for (FoodDiaryEntry entry : entries) {
			FoodProductNameKey key = new FoodProductNameKey(
					entry.getProductCode(), entry.getProductName());
			Integer count = counts.get(key);
			counts.put(key, count == null ? 1 : count + 1);
		}
		productCountMap = counts;
	}

	public Map<FoodProductNameKey,Integer> getProductCountMap() {
		return productCountMap;
	}

	public void setProductCountMap(
			Map<FoodProductNameKey,Integer> productCountMap) {
		this.productCountMap = productCountMap;
	}

	/**
	 * Stops a running search. The search then returns an empty list.
	 */
	public void cancel() {
		cancelled = true;
	}

	/**
	 * Returns the normalised search terms of the specified text.
	 *
	 * @param text the text
	 * @return the search terms
	 */
	public Set<String> getTerms(String text) {
		Set<String> result = new LinkedHashSet<>();
		for (String term : normalize(text).split("[^\\p{L}\\p{N}]+")) {
			if (!term.isEmpty())
				result.add(term);
		}
		return result;
	}

	private static String normalize(String text) {
		String result = Normalizer.normalize(text, Normalizer.Form.NFD);
		result = result.replaceAll("\\p{M}+", "");
		return result.toLowerCase(Locale.ROOT);
	}

	/**
	 * Searches the products. It returns an empty list if the search was cancelled.
	 *
	 * @param terms the search terms (see {@link #getTerms(String)})
	 * @return the matches, best first
	 */
	public List<Match> search(Set<String> terms) {
		List<String> termList = new ArrayList<>(terms);
		List<RankedMatch> ranked = new ArrayList<>();
		for (FoodProduct product : database.getProducts().values()) {
			if (cancelled)
				return new ArrayList<>();
			if (productGroups != null && (product.getProductGroup() == null ||
					!productGroups.contains(
					product.getProductGroup().getCode()))) {
				continue;
			}
			for (String name : product.getDisplayNames()) {
				FoodProductNameKey key = new FoodProductNameKey(
						product.getCode(), name);
				Integer count = productCountMap == null ? null :
						productCountMap.get(key);
				String normName = normalize(name);
				if (termList.isEmpty()) {
					if (count == null || count == 0)
						continue;
				} else if (!containsAll(normName, termList)) {
					continue;
				}
				RankedMatch match = new RankedMatch();
				match.match = new Match(product, name);
				match.count = count == null ? 0 : count;
				match.prefix = !termList.isEmpty() &&
						normName.startsWith(termList.get(0));
				match.sortName = normName;
				ranked.add(match);
			}
		}
		if (cancelled)
			return new ArrayList<>();
		Collections.sort(ranked, (a, b) -> {
			if (a.count != b.count)
				return b.count - a.count;
			if (a.prefix != b.prefix)
				return a.prefix ? -1 : 1;
			return a.sortName.compareTo(b.sortName);
		});
		List<Match> result = new ArrayList<>();
		for (RankedMatch match : ranked) {
			result.add(match.match);
		}
		return result;
	}

	private static boolean containsAll(String name, List<String> terms) {
		for (String term : terms) {
			if (!name.contains(term))
				return false;
		}
		return true;
	}

	private static class RankedMatch {
		private Match match;
		private int count;
		private boolean prefix;
		private String sortName;
	}

	/**
	 * A product that matched under one of its display names.
	 */
	public static class Match {
		private FoodProduct product;
		private String displayName;

		public Match(FoodProduct product, String displayName) {
			this.product = product;
			this.displayName = displayName;
		}

		public FoodProduct getProduct() {
			return product;
		}

		public String getDisplayName() {
			return displayName;
		}
	}
}
