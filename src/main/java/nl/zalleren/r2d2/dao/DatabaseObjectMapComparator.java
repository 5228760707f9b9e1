package nl.zalleren.r2d2.dao;

import java.util.Comparator;
import java.util.Map;

/**
 * Compares maps of column values in the same order as the SQL query of a
 * database with the same sort terms: per term NULL first, then numbers in
 * numeric order, then strings; reversed for a descending term. Without sort
 * terms all maps are equal.
 */
public class DatabaseObjectMapComparator
		implements Comparator<Map<String,Object>> {
	private DatabaseSort[] sort;

	public DatabaseObjectMapComparator(DatabaseSort... sort) {
		this.sort = sort == null ? new DatabaseSort[0] : sort;
	}

	@Override
	public int compare(Map<String,Object> m1, Map<String,Object> m2) {
		for (DatabaseSort item : sort) {
			int cmp = DatabaseCriteriaMatcher.compareSortValues(
					m1.get(item.getColumn()), m2.get(item.getColumn()));
			if (cmp != 0)
				return item.isAscending() ? cmp : -cmp;
		}
		return 0;
	}
}
