/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * JSON conversion with one shared Jackson ObjectMapper. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import eu.woolplatform.utils.exception.ParseException;

public class JsonMapper {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * Returns the JSON code of the specified object. If the object can't be written as JSON, it
	 * throws a RuntimeException.
	 */
	public static String generate(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException ex) {
			throw new RuntimeException("Can't generate JSON code: " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Parses JSON code into an object of the specified type.
	 *
	 * @throws ParseException if the JSON code is invalid or does not match the type
	 */
	public static <T> T parse(String json, Class<T> type)
			throws ParseException {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException | IllegalArgumentException ex) {
			throw new ParseException("Can't parse JSON code: " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Parses JSON code into an object of the specified type.
	 *
	 * @throws ParseException if the JSON code is invalid or does not match the type
	 */
	public static <T> T parse(String json, TypeReference<T> type)
			throws ParseException {
		try {
			return MAPPER.readValue(json, type);
		} catch (JsonProcessingException | IllegalArgumentException ex) {
			throw new ParseException("Can't parse JSON code: " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Converts an object to another type as if it were written to JSON and parsed again, for
	 * example a map to a bean.
	 *
	 * @throws ParseException if the object can't be converted
	 */
	public static <T> T convert(Object value, Class<T> type)
			throws ParseException {
		try {
			return MAPPER.convertValue(value, type);
		} catch (IllegalArgumentException ex) {
			throw new ParseException("Can't convert object to " +
					type.getName() + ": " + ex.getMessage(), ex);
		}
	}
}
