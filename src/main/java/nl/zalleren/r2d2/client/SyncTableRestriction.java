package nl.zalleren.r2d2.client;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Specifies the tables of one database (objects or samples) that take part
 * in a sync. A table is selected if it is not in the exclude list and the
 * include list is empty or contains the table. So an empty include list
 * selects all tables, and exclusion wins over inclusion.
 */
public class SyncTableRestriction extends JsonObject {
	private List<String> includeTables = new ArrayList<>();
	private List<String> excludeTables = new ArrayList<>();

	public SyncTableRestriction() {
	}

	/**
	 * Returns the tables to include. An empty list means all tables. This is
	 * the live list.
	 *
	 * @return the tables to include
	 */
	public List<String> getIncludeTables() {
		return includeTables;
	}

	public void setIncludeTables(List<String> includeTables) {
		this.includeTables = new ArrayList<>(includeTables);
	}

	public void setIncludeTables(String... includeTables) {
		this.includeTables = new ArrayList<>(Arrays.asList(includeTables));
	}

	/**
	 * Returns the tables to exclude. This is the live list.
	 *
	 * @return the tables to exclude
	 */
	public List<String> getExcludeTables() {
		return excludeTables;
	}

	public void setExcludeTables(List<String> excludeTables) {
		this.excludeTables = new ArrayList<>(excludeTables);
	}

	public void setExcludeTables(String... excludeTables) {
		this.excludeTables = new ArrayList<>(Arrays.asList(excludeTables));
	}

	/**
	 * Returns whether the specified table is selected by this restriction.
	 *
	 * @param table the table name
	 * @return true if the table is selected, false otherwise
	 */
	public boolean isTableSelected(String table) {
		if (excludeTables.contains(table))
			return false;
		return includeTables.isEmpty() || includeTables.contains(table);
	}

	/**
	 * Returns a restriction that selects the tables that are selected by this
	 * restriction or by the other restriction, out of the specified list of
	 * all tables. If no table is selected, this method returns null. If all
	 * tables are selected, it returns a restriction with empty lists.
	 *
	 * @param other the other restriction
	 * @param allTables all tables of the database
	 * @return the merged restriction or null
	 */
	public SyncTableRestriction mergeOr(SyncTableRestriction other,
			List<String> allTables) {
		List<String> selected = new ArrayList<>();
		for (String table : allTables) {
			if (isTableSelected(table) || other.isTableSelected(table))
				selected.add(table);
		}
		if (selected.isEmpty())
			return null;
		SyncTableRestriction result = new SyncTableRestriction();
		if (selected.size() < allTables.size())
			result.includeTables = selected;
		return result;
	}
}
