/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * reads an enum value from an int with the enum's static method forCode(int). */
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

public class EnumCodeDeserializer<T> extends JsonDeserializer<T> {
	private Class<T> enumClass;

	public EnumCodeDeserializer(Class<T> enumClass) {
		this.enumClass = enumClass;
	}

	@Override
	public T deserialize(JsonParser p, DeserializationContext ctxt)
			throws IOException {
		if (p.currentToken() != JsonToken.VALUE_NUMBER_INT)
			throw new JsonParseException(p, "Expected integer enum code");
		int code = p.getIntValue();
		try {
			Method method = enumClass.getMethod("forCode", Integer.TYPE);
			return enumClass.cast(method.invoke(null, code));
		} catch (InvocationTargetException ex) {
			throw new JsonParseException(p, "Invalid code for enum " +
					enumClass.getName() + ": " + code, ex.getCause());
		} catch (ReflectiveOperationException ex) {
			throw new JsonMappingException(p, "Can't get enum " +
					enumClass.getName() + " for code: " + ex.getMessage(), ex);
		}
	}
}
