/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reads a Joda LocalDateTime from an ISO date/time without time zone. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;

public class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {
	@Override
	public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		String s = p.getValueAsString();
		if (s == null)
			throw new JsonParseException(p, "Expected local date/time string");
		try {
			return ISODateTimeFormat.localDateOptionalTimeParser()
					.parseLocalDateTime(s);
		} catch (IllegalArgumentException ex) {
			throw new JsonParseException(p, "Invalid local date/time: " + s, ex);
		}
	}
}
