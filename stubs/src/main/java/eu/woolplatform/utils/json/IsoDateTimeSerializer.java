/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes a Joda DateTime as ISO date/time with offset yyyy-MM-dd'T'HH:mm:ss.SSSZZ. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import org.joda.time.DateTime;

import java.io.IOException;

public class IsoDateTimeSerializer extends JsonSerializer<DateTime> {
	@Override
	public void serialize(DateTime value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException {
		gen.writeString(value.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
	}
}
