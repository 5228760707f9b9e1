/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * base class of a SimpleSAXHandler with attribute helpers. */
package eu.woolplatform.utils.xml;

import org.xml.sax.Attributes;

import eu.woolplatform.utils.exception.ParseException;

public abstract class AbstractSimpleSAXHandler<T>
		implements SimpleSAXHandler<T> {

	/**
	 * Reads a required attribute.
	 *
	 * @throws ParseException if the attribute is missing
	 */
	protected String readAttribute(Attributes atts, String name)
			throws ParseException {
		return readAttribute(atts, name, null, null);
	}

	/**
	 * Reads a required attribute and checks its length.
	 *
	 * @param minLength the minimum length or null
	 * @param maxLength the maximum length or null
	 * @throws ParseException if the attribute is missing or its length is invalid
	 */
	protected String readAttribute(Attributes atts, String name,
			Integer minLength, Integer maxLength) throws ParseException {
		String value = atts.getValue(name);
		if (value == null)
			throw new ParseException("Attribute \"" + name + "\" not found");
		if (minLength != null && value.length() < minLength) {
			throw new ParseException("Value of attribute \"" + name +
					"\" must have at least " + minLength + " characters");
		}
		if (maxLength != null && value.length() > maxLength) {
			throw new ParseException("Value of attribute \"" + name +
					"\" must have at most " + maxLength + " characters");
		}
		return value;
	}

	/**
	 * Reads a required integer attribute.
	 *
	 * @throws ParseException if the attribute is missing or not an integer
	 */
	protected int readIntAttribute(Attributes atts, String name)
			throws ParseException {
		String value = readAttribute(atts, name);
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException ex) {
			throw new ParseException("Value of attribute \"" + name +
					"\" is not an integer: " + value);
		}
	}

	/**
	 * Reads a required boolean attribute ("true" or "false").
	 *
	 * @throws ParseException if the attribute is missing or not a boolean
	 */
	protected boolean readBooleanAttribute(Attributes atts, String name)
			throws ParseException {
		String value = readAttribute(atts, name).trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		throw new ParseException("Value of attribute \"" + name +
				"\" is not a boolean: " + value);
	}

	/**
	 * Reads a required attribute whose value is the name of an enum constant.
	 *
	 * @throws ParseException if the attribute is missing or not a constant of the enum
	 */
	protected <E extends Enum<E>> E readEnumAttribute(Class<E> enumClass,
			Attributes atts, String name) throws ParseException {
		String value = readAttribute(atts, name);
		try {
			return Enum.valueOf(enumClass, value.trim());
		} catch (IllegalArgumentException ex) {
			throw new ParseException("Invalid value of attribute \"" + name +
					"\": " + value);
		}
	}
}
