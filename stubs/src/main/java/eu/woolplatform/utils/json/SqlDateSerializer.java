/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes a Joda LocalDate as an SQL date string yyyy-MM-dd. */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import org.joda.time.LocalDate;

import java.io.IOException;

public class SqlDateSerializer extends JsonSerializer<LocalDate> {
	@Override
	public void serialize(LocalDate value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException {
		gen.writeString(value.toString("yyyy-MM-dd"));
	}
}
