/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes an enum value as the int returned by its method code(). */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.lang.reflect.Method;

public class EnumCodeSerializer extends JsonSerializer<Enum<?>> {
	@Override
	public void serialize(Enum<?> value, JsonGenerator gen,
			SerializerProvider serializers) throws IOException {
		int code;
		try {
			Method method = value.getDeclaringClass().getMethod("code");
			code = ((Number)method.invoke(value)).intValue();
		} catch (ReflectiveOperationException | ClassCastException ex) {
			throw new JsonMappingException(gen, "Can't get code of enum " +
					value.getDeclaringClass().getName() + ": " +
					ex.getMessage(), ex);
		}
		gen.writeNumber(code);
	}
}
