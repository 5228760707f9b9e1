/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes an enum value as the string returned by its toString(). */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class EnumCustomStringSerializer extends JsonSerializer<Enum<?>> {
	@Override
	public void serialize(Enum<?> value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException {
		gen.writeString(value.toString());
	}
}
