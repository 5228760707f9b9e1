/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes a Joda LocalDateTime as yyyy-MM-dd'T'HH:mm:ss.SSS. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import org.joda.time.LocalDateTime;

import java.io.IOException;

public class LocalDateTimeSerializer extends JsonSerializer<LocalDateTime> {
	@Override
	public void serialize(LocalDateTime value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException {
		gen.writeString(value.toString("yyyy-MM-dd'T'HH:mm:ss.SSS"));
	}
}
