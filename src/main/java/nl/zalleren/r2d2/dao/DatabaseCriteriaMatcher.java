package nl.zalleren.r2d2.dao;

import java.util.List;
import java.util.Map;

/**
 * Evaluates {@link DatabaseCriteria} in memory, with the same semantics as
 * the SQL query of a database (see {@link DatabaseCriteria}).
 */
public class DatabaseCriteriaMatcher {

	/**
	 * Returns true if the column values match the criteria. Null criteria
	 * match everything. The values are in the database representation (see
	 * {@link DatabaseObjectMapper#objectToMap(Object, boolean)}).
	 */
	public static boolean matches(Map<String,?> values,
			DatabaseCriteria criteria) {
		if (criteria == null)
			return true;
		if (criteria instanceof DatabaseCriteria.And) {
			for (DatabaseCriteria item :
					((DatabaseCriteria.And)criteria).getCriteria()) {
				if (!matches(values, item))
					return false;
			}
			return true;
		}
		if (criteria instanceof DatabaseCriteria.Or) {
			for (DatabaseCriteria item :
					((DatabaseCriteria.Or)criteria).getCriteria()) {
				if (matches(values, item))
					return true;
			}
			return false;
		}
		DatabaseCriteria.Column column = (DatabaseCriteria.Column)criteria;
		Object colValue = values.get(column.getColumn());
		Object value = DatabaseObjectMapper.toDbValue(column.getValue());
		if (criteria instanceof DatabaseCriteria.Equal) {
			if (value == null)
				return colValue == null;
			return colValue != null && compareColumn(colValue, value) == 0;
		}
		if (criteria instanceof DatabaseCriteria.NotEqual) {
			if (value == null)
				return colValue != null;
			return colValue != null && compareColumn(colValue, value) != 0;
		}
		if (colValue == null || value == null)
			return false;
		int cmp = compareColumn(colValue, value);
		if (criteria instanceof DatabaseCriteria.GreaterEqual)
			return cmp >= 0;
		else
			return cmp < 0;
	}

	/**
	 * Returns true if the object matches the criteria. Null criteria match
	 * everything.
	 */
	public static boolean matches(Object object, DatabaseCriteria criteria) {
		if (criteria == null)
			return true;
		return matches(new DatabaseObjectMapper().objectToMap(object, false),
				criteria);
	}

	/**
	 * Compares a non-null column value with a non-null criteria value. The
	 * criteria value is passed to SQL as a string parameter, so like SQL: if
	 * the column value is a number and the criteria value can be read as a
	 * number, they are compared as numbers; a number is less than a string
	 * that is not a number; otherwise both are compared as strings.
	 */
	static int compareColumn(Object colValue, Object value) {
		if (colValue instanceof Number) {
			Double d = toNumber(value);
			if (d == null)
				return -1;
			return compareNumbers((Number)colValue, d);
		}
		return compareStrings(colValue.toString(), toSqlString(value));
	}

	/**
	 * Compares two values in SQL sort order: NULL first, then numbers in
	 * numeric order, then strings.
	 */
	static int compareSortValues(Object v1, Object v2) {
		if (v1 == null || v2 == null) {
			if (v1 == v2)
				return 0;
			return v1 == null ? -1 : 1;
		}
		v1 = DatabaseObjectMapper.toDbValue(v1);
		v2 = DatabaseObjectMapper.toDbValue(v2);
		boolean num1 = v1 instanceof Number;
		boolean num2 = v2 instanceof Number;
		if (num1 && num2)
			return compareNumbers((Number)v1, (Number)v2);
		if (num1)
			return -1;
		if (num2)
			return 1;
		return compareStrings(v1.toString(), v2.toString());
	}

	private static int compareNumbers(Number n1, Number n2) {
		if (isIntegral(n1) && isIntegral(n2))
			return Long.compare(n1.longValue(), n2.longValue());
		return Double.compare(n1.doubleValue(), n2.doubleValue());
	}

	private static boolean isIntegral(Number n) {
		return n instanceof Long || n instanceof Integer ||
				n instanceof Short || n instanceof Byte;
	}

	private static int compareStrings(String s1, String s2) {
		int cmp = s1.compareTo(s2);
		return Integer.compare(cmp, 0);
	}

	private static Double toNumber(Object value) {
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		try {
			return Double.parseDouble(value.toString());
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	/**
	 * Returns the string that is passed to SQL as parameter for a criteria
	 * value (already converted with {@link
	 * DatabaseObjectMapper#toDbValue(Object)}).
	 */
	static String toSqlString(Object value) {
		return value.toString();
	}

	/**
	 * Returns the values of the specified column in Equal criteria that the
	 * criteria require, that is Equal criteria at the top level or inside
	 * (nested) And criteria. If there is no such criteria, this method
	 * returns null.
	 */
	static Object findRequiredEqual(DatabaseCriteria criteria, String column,
			boolean[] found) {
		if (criteria instanceof DatabaseCriteria.Equal) {
			DatabaseCriteria.Equal equal = (DatabaseCriteria.Equal)criteria;
			if (equal.getColumn().equals(column)) {
				found[0] = true;
				return equal.getValue();
			}
		} else if (criteria instanceof DatabaseCriteria.And) {
			List<DatabaseCriteria> list =
					((DatabaseCriteria.And)criteria).getCriteria();
			for (DatabaseCriteria item : list) {
				Object value = findRequiredEqual(item, column, found);
				if (found[0])
					return value;
			}
		}
		return null;
	}
}
