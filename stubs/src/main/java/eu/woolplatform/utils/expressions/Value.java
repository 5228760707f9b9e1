/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * a dynamic value with the semantics of the expression language. */
package eu.woolplatform.utils.expressions;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Wraps a value (null, String, Number, Boolean or any other object) and gives it the meaning it
 * has in expressions: truthiness, numbers written as strings, int versus double numbers.
 */
public class Value {
	private static final Pattern NUMBER_PATTERN = Pattern.compile(
			"-?(\\d+(\\.\\d*)?|\\.\\d+)([eE][-+]?\\d+)?");
	private static final Pattern INT_PATTERN = Pattern.compile("-?\\d+");

	private Object value;

	public Value(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public boolean isNull() {
		return value == null;
	}

	public boolean isString() {
		return value instanceof String;
	}

	public boolean isNumber() {
		return value instanceof Number;
	}

	public boolean isBoolean() {
		return value instanceof Boolean;
	}

	/**
	 * Returns true if the value is a string that is a number, such as "7500" or "-2.5".
	 */
	public boolean isNumericString() {
		return value instanceof String &&
				NUMBER_PATTERN.matcher((String)value).matches();
	}

	/**
	 * Returns true if the value is a number or a string that is a number.
	 */
	public boolean isNumeric() {
		return isNumber() || isNumericString();
	}

	/**
	 * Null is false, a boolean is itself, a number is true if it is not 0, a string, collection
	 * or map is true if it is not empty, any other object is true.
	 */
	public boolean asBoolean() {
		if (value == null)
			return false;
		if (value instanceof Boolean)
			return (Boolean)value;
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0;
		if (value instanceof String)
			return !((String)value).isEmpty();
		if (value instanceof Collection)
			return !((Collection<?>)value).isEmpty();
		if (value instanceof Map)
			return !((Map<?,?>)value).isEmpty();
		return true;
	}

	/**
	 * Returns the value as a number. A numeric string becomes an Integer or Long if it has no
	 * fraction or exponent, else a Double.
	 *
	 * @throws EvaluationException if the value is not a number or a numeric string
	 */
	public Number asNumber() throws EvaluationException {
		if (value instanceof Number)
			return (Number)value;
		if (!isNumericString()) {
			throw new EvaluationException("Value is not a number: " +
					describe());
		}
		String s = (String)value;
		try {
			if (INT_PATTERN.matcher(s).matches()) {
				long l = Long.parseLong(s);
				if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
					return (int)l;
				return l;
			}
			return Double.parseDouble(s);
		} catch (NumberFormatException ex) {
			return Double.parseDouble(s);
		}
	}

	/**
	 * Returns true if the number is an integral type (Integer, Long, Short, Byte or
	 * BigInteger).
	 */
	public static boolean isIntNumber(Number number) {
		return number instanceof Integer || number instanceof Long ||
				number instanceof Short || number instanceof Byte ||
				number instanceof BigInteger;
	}

	/**
	 * Returns the number as an Integer if it fits, else as a Long.
	 */
	static Number normalizeInt(long l) {
		if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE)
			return (int)l;
		return l;
	}

	/**
	 * Tests whether this value equals another value: numbers (and numeric strings) by number,
	 * two booleans by value, otherwise by their string form. Null only equals null.
	 */
	public boolean isEqual(Value other) throws EvaluationException {
		if (value == null || other.value == null)
			return value == null && other.value == null;
		if (isNumeric() && other.isNumeric())
			return compareNumbers(asNumber(), other.asNumber()) == 0;
		if (isBoolean() && other.isBoolean())
			return value.equals(other.value);
		return toString().equals(other.toString());
	}

	/**
	 * Compares this value with another value: numbers (and numeric strings) by number, other
	 * strings alphabetically.
	 *
	 * @throws EvaluationException if the values cannot be compared
	 */
	public int compareTo(Value other) throws EvaluationException {
		if (isNumeric() && other.isNumeric())
			return compareNumbers(asNumber(), other.asNumber());
		if (isString() && other.isString())
			return ((String)value).compareTo((String)other.value);
		throw new EvaluationException("Cannot compare " + describe() +
				" with " + other.describe());
	}

	static int compareNumbers(Number n1, Number n2) {
		if (isIntNumber(n1) && isIntNumber(n2))
			return Long.compare(n1.longValue(), n2.longValue());
		if (n1 instanceof BigDecimal || n2 instanceof BigDecimal)
			return new BigDecimal(n1.toString()).compareTo(new BigDecimal(n2.toString()));
		double d1 = n1.doubleValue();
		double d2 = n2.doubleValue();
		return d1 < d2 ? -1 : (d1 > d2 ? 1 : 0);
	}

	String describe() {
		if (value == null)
			return "null";
		if (value instanceof String)
			return "\"" + value + "\"";
		return value.toString();
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
