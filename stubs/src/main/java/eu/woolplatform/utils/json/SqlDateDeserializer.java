/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reads a Joda LocalDate from an SQL date string yyyy-MM-dd. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import java.io.IOException;

public class SqlDateDeserializer extends JsonDeserializer<LocalDate> {
	@Override
	public LocalDate deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		String s = p.getValueAsString();
		if (s == null)
			throw new JsonParseException(p, "Expected SQL date string");
		try {
			return DateTimeFormat.forPattern("yyyy-MM-dd").parseLocalDate(s);
		} catch (IllegalArgumentException ex) {
			throw new JsonParseException(p, "Invalid SQL date: " + s, ex);
		}
	}
}
