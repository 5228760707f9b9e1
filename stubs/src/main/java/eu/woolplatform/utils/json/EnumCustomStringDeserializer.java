/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reads an enum value from a string with the enum's static method fromStringValue(String). */
package eu.woolplatform.utils.json;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnumCustomStringDeserializer<T> extends JsonDeserializer<T> {
	private Class<T> enumClass;

	public EnumCustomStringDeserializer(Class<T> enumClass) {
		this.enumClass = enumClass;
	}

	@Override
	public T deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		if (p.currentToken() != JsonToken.VALUE_STRING)
			throw new JsonParseException(p, "Expected enum string");
		String s = p.getText();
		try {
			Method method = enumClass.getMethod("fromStringValue", String.class);
			return enumClass.cast(method.invoke(null, s));
		} catch (InvocationTargetException ex) {
			throw new JsonParseException(p, "Invalid value for enum " +
					enumClass.getName() + ": " + s, ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new JsonMappingException(p, "Can't get enum " +
					enumClass.getName() + " for string: " + ex.getMessage(), ex);
		}
	}
}
