/*
 * Turns a JSON token expiration into an Integer: the text never, in any letter case, gives null,
 * and anything else must parse as an int.
 */
package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Deserializes a JSON value into a token expiration value. The value "never"
 * results in null.
 */
public class TokenExpirationDeserializer extends JsonDeserializer<Integer> {

	@Override
	public Integer deserialize(JsonParser parser, DeserializationContext context)
			throws IOException, JsonProcessingException {
		String value = parser.getValueAsString().toLowerCase();
		if (value.equals("never")) return null;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// Text such as 12x, or a number past int range, is rethrown as a JsonParseException at
			// the parser's location, keeping the cause.
			throw new JsonParseException(parser, "Invalid int value: " + value, parser.getCurrentLocation(), e);
		}
	}
	
}
