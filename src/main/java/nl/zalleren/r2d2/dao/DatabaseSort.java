package nl.zalleren.r2d2.dao;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One sort term: a column and the order. Lists of sort terms are given as
 * arrays, where null or an empty array means unsorted. In JSON it is
 * {"column": ..., "ascending": true|false}.
 */
public class DatabaseSort {
	private String column;
	private boolean ascending;

	@JsonCreator
	public DatabaseSort(@JsonProperty("column") String column,
			@JsonProperty("ascending") boolean ascending) {
		this.column = column;
		this.ascending = ascending;
	}

	public String getColumn() {
		return column;
	}

	public boolean isAscending() {
		return ascending;
	}

	@Override
	public String toString() {
		return column + (ascending ? " ASC" : " DESC");
	}
}
