/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reads a Joda DateTime from an ISO date/time and keeps its offset. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

import java.io.IOException;

public class DateTimeFromIsoDateTimeDeserializer
		extends JsonDeserializer<DateTime> {
	@Override
	public DateTime deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		String s = p.getValueAsString();
		if (s == null)
			throw new JsonParseException(p, "Expected ISO date/time string");
		try {
			return ISODateTimeFormat.dateTimeParser().withOffsetParsed()
					.parseDateTime(s);
		} catch (IllegalArgumentException ex) {
			throw new JsonParseException(p, "Invalid ISO date/time: " + s, ex);
		}
	}
}
