/*
 * Turns an encrypted JSON string into its plain value while JSON is read, and is the reading side
 * of PasswordSerializer.
 */
package nl.zalleren.activitycoach.androidlib.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import eu.woolplatform.utils.AppComponents;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.Encryption;

/**
 * Deserializes an encrypted password from JSON. The password is decrypted when it is read.
 */
public class PasswordDeserializer extends JsonDeserializer<String> {
	@Override
	public String deserialize(JsonParser jsonParser,
			DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
		// The Encryption component is looked up on every call rather than kept in a field, so the
		// component registered when the value is read is the one used.
		Encryption encryption = AppComponents.getInstance().getComponent(Encryption.class);
		// getValueAsString gives null for a JSON null, and that null goes to decrypt as is.
		return encryption.decrypt(jsonParser.getValueAsString());
	}
}
