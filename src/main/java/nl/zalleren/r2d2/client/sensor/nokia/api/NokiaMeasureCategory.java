package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.EnumCodeDeserializer;
import eu.woolplatform.utils.json.EnumCodeSerializer;

@JsonDeserialize(using=NokiaMeasureCategory.JsonDeserializer.class)
@JsonSerialize(using=EnumCodeSerializer.class)
public enum NokiaMeasureCategory {
	/**
	 * These are the integer codes sent as the category query parameter; UNKNOWN(-1) is the
	 * fallback for codes not listed.
	 */
	REAL_MEASURE(1),
	USER_OBJECTIVE(2),
	UNKNOWN(-1);
	
	public static class JsonDeserializer
			extends EnumCodeDeserializer<NokiaMeasureCategory> {
		public JsonDeserializer() {
			super(NokiaMeasureCategory.class);
		}
	}
	
	private int code;
	
	private NokiaMeasureCategory(int code) {
		this.code = code;
	}
	
	/**
	 * Returns the code of this category. This code is an integer value used in
	 * the Nokia API.
	 * 
	 * @return the category code.
	 */
	public int code() {
		return code;
	}
	
	/**
	 * Returns the category for an existing code. If the code cannot be found,
	 * it returns UNKNOWN.
	 *
	 * @param code the code for which to get the category.
	 */
	public static NokiaMeasureCategory forCode(int code) {
		// Linear search; code -1 matches UNKNOWN directly, and any other unlisted code falls back
		// to it.
		for (NokiaMeasureCategory category : NokiaMeasureCategory.values()) {
			if (category.code == code) return category;
		}
		return UNKNOWN;
	}
}
