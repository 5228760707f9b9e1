/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reads typed values from a map. */
package eu.woolplatform.utils.validation;

import java.util.Map;

import eu.woolplatform.utils.exception.ParseException;

public class MapReader {
	private Map<?,?> map;

	public MapReader(Map<?,?> map) {
		this.map = map;
	}

	/**
	 * Reads a string value.
	 *
	 * @throws ParseException if the key is missing, or the value is null or not a string
	 */
	public String readString(String key) throws ParseException {
		if (!map.containsKey(key))
			throw new ParseException("Key \"" + key + "\" not found");
		Object value = map.get(key);
		if (!(value instanceof String)) {
			throw new ParseException("Value for key \"" + key +
					"\" is not a string: " + value);
		}
		return (String)value;
	}

	/**
	 * Reads a string value. If the key is missing or the value is null, it returns the default
	 * value.
	 *
	 * @throws ParseException if the value is not a string
	 */
	public String readString(String key, String defaultValue)
			throws ParseException {
		Object value = map.get(key);
		if (value == null)
			return defaultValue;
		if (!(value instanceof String)) {
			throw new ParseException("Value for key \"" + key +
					"\" is not a string: " + value);
		}
		return (String)value;
	}
}
