/*
 * Writes a String to JSON in the encrypted form from the registered Encryption component, so that
 * PasswordDeserializer can restore it on read.
 */
package nl.zalleren.activitycoach.androidlib.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import eu.woolplatform.utils.AppComponents;

import java.io.IOException;

import nl.zalleren.activitycoach.androidlib.Encryption;

/**
 * Serializes a password to JSON. The password is encrypted when it is written.
 */
public class PasswordSerializer extends JsonSerializer<String> {
	@Override
	public void serialize(String s, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
		// Looked up on each call, as in the deserializer; a value only survives a write and a read
		// if encrypt and decrypt undo each other.
		Encryption encryption = AppComponents.getInstance().getComponent(Encryption.class);
		jsonGenerator.writeString(encryption.encrypt(s));
	}
}
