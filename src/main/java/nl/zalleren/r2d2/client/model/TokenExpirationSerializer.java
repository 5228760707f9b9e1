package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

/**
 * Serializes a token expiration value into a JSON value. Null is written as
 * "never".
 */
public class TokenExpirationSerializer extends JsonSerializer<Integer> {

	@Override
	public void serialize(Integer integer, JsonGenerator generator,
			SerializerProvider provider) throws IOException {
		// Null is written as the string "never" and every other value as a number, which matches
		// what TokenExpirationDeserializer reads.
		if (integer == null) generator.writeString("never");
		else generator.writeNumber(integer.intValue());
	}

}
