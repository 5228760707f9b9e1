/*
 * Holds a named index over an ordered list of column names; equality compares the name and the
 * columns in order, so the same columns in another order make a different index.
 */
package nl.zalleren.r2d2.dao;

import java.util.Arrays;

/**
 * Definition of an index on one or more columns of a table.
 */
public class DatabaseIndex {
	private String name;
	private String[] fields;

	public DatabaseIndex(String name, String... fields) {
		this.name = name;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	public String[] getFields() {
		return fields;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DatabaseIndex))
			return false;
		DatabaseIndex other = (DatabaseIndex)obj;
		return name.equals(other.name) && Arrays.equals(fields, other.fields);
	}

	@Override
	public int hashCode() {
		// Hashes the same parts equals compares, so equal indexes get equal hashes.
		return 31 * name.hashCode() + Arrays.hashCode(fields);
	}

	@Override
	public String toString() {
		return name + Arrays.toString(fields);
	}
}
