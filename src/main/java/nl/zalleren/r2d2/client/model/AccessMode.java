package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.EnumCustomStringDeserializer;
import eu.woolplatform.utils.json.EnumCustomStringSerializer;

/**
 * An access mode for users.
 */
@JsonDeserialize(using = AccessMode.JsonDeserializer.class)
@JsonSerialize(using = EnumCustomStringSerializer.class)
public enum AccessMode {
	/**
	 * toString() gives "r", "w" and "rw", and fromStringValue reads these back in any case.
	 */
	R,
	W,
	RW;
	
	@Override
	public String toString() {
		return name().toLowerCase();
	}

	/**
	 * Returns whether this access mode matches a request for the access mode {@code mode}.
	 * @param mode the requested access mode
	 * @return true if the requested access mode is the same, or the user has RW access
	 */
	public boolean matchesRequest(AccessMode mode) {
		// A request for RW is granted only by RW itself, and RW grants every request.
		if (mode == RW && this != RW) return false;
		if (mode == R && this != R && this != RW) return false;
		if (mode == W && this != W && this != RW) return false;
		return true;
	}
	
	public static AccessMode fromStringValue(String value) {
		// Matching ignores case; an unknown name throws IllegalArgumentException.
		return AccessMode.valueOf(value.toUpperCase());
	}
	
	public static class JsonDeserializer
			extends EnumCustomStringDeserializer<AccessMode> {
		
		public JsonDeserializer() {
			super(AccessMode.class);
		}
		
	}
	
}
