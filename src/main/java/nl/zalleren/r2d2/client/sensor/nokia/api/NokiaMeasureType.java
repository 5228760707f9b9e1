/*
 * Maps the integer measure type codes of the Nokia Body+ API to enum constants, with UNKNOWN as
 * the fallback for any code not listed. Each constant carries its code, forCode looks a code up,
 * and JSON conversion goes through the code-based serializer and the nested deserializer.
 */
package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.EnumCodeDeserializer;
import eu.woolplatform.utils.json.EnumCodeSerializer;

/**
 * Partial representation of Nokia Body+ measure types.
 */
@JsonDeserialize(using = NokiaMeasureType.JsonDeserializer.class)
@JsonSerialize(using = EnumCodeSerializer.class)
public enum NokiaMeasureType {
	WEIGHT_KG(1),
	HEIGHT_M(4),
	FAT_FREE_MASS_KG(5),
	FAT_RATIO_PCT(6),
	FAT_MASS_WEIGHT_KG(8),
	DIASTOLIC_BLOOD_PRESSURE_MMHG(9),
	SYSTOLIC_BLOOD_PRESSURE_MMHG(10),
	HEART_PULSE_BPM(11),
	TEMPERATURE(12),
	SPO2_PCT(54),
	BODY_TEMPERATURE(71),
	SKIN_TEMPERATURE(73),
	MUSCLE_MASS(76),
	HYDRATION(77),
	BONE_MASS(88),
	PULSE_WAVE_VELOCITY(91),
	UNKNOWN(-1);

	private int code;

	private NokiaMeasureType(int code) {
		this.code = code;
	}

	public int code() {
		return code;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose code matches, so
	 * forCode(6) gives FAT_RATIO_PCT while forCode(2) gives UNKNOWN.
	 */
	public static NokiaMeasureType forCode(int code) {
		for (NokiaMeasureType type : NokiaMeasureType.values()) {
			if (type.code == code) return type;
		}
		return UNKNOWN;
	}

	public static class JsonDeserializer
			extends EnumCodeDeserializer<NokiaMeasureType> {
		public JsonDeserializer() {
			super(NokiaMeasureType.class);
		}
	}

}
