package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.EnumCodeDeserializer;
import eu.woolplatform.utils.json.EnumCodeSerializer;

@JsonDeserialize(using=NokiaMeasureAttribution.JsonDeserializer.class)
@JsonSerialize(using=EnumCodeSerializer.class)
public enum NokiaMeasureAttribution {
	/**
	 * The codes are not contiguous: 3 and 6 have no constant, and forCode maps them to UNKNOWN.
	 */
	CAPTURE_USER(0),
	CAPTURE_AMBIGUOUS(1),
	MANUAL(2),
	MANUAL_CREATION(4),
	MEASURE_AUTO(5),
	MEASURE_CONFIRMED(7),
	CAPTURE_USER_2(8),
	UNKNOWN(-1);
	
	/**
	 * Named by the JsonDeserialize annotation above to read this enum from its integer code.
	 */
	public static class JsonDeserializer
			extends EnumCodeDeserializer<NokiaMeasureAttribution> {
		public JsonDeserializer() {
			super(NokiaMeasureAttribution.class);
		}
	}
	
	private int code;
	
	private NokiaMeasureAttribution(int code) {
		this.code = code;
	}
	
	/**
	 * Returns the code of this type. This code is an integer value used in the
	 * Nokia API.
	 * 
	 * @return the type code.
	 */
	public int code() {
		return code;
	}
	
	/**
	 * Returns the attribution for an existing code. If the code cannot be
	 * found, it returns UNKNOWN.
	 *
	 * @param code the code for which to get the attribution.
	 */
	public static NokiaMeasureAttribution forCode(int code) {
		// Linear search over all constants. Code -1 matches UNKNOWN directly, and any other
		// unlisted code falls through to it.
		for (NokiaMeasureAttribution attrib : NokiaMeasureAttribution.values()) {
			if (attrib.code == code) return attrib;
		}
		return UNKNOWN;
	}
}
