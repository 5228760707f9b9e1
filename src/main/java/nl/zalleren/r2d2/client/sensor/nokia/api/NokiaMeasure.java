package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

/**
 * Measure in a measure group. The real value is value * 10^unit.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NokiaMeasure extends JsonObject {
	private int value;
	private NokiaMeasureType type;
	private int unit;

	public NokiaMeasure() {
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public NokiaMeasureType getType() {
		return type;
	}

	public void setType(NokiaMeasureType type) {
		this.type = type;
	}

	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	/**
	 * Returns the real value: value * 10^unit.
	 *
	 * @return the real value
	 */
	public double toRealValue() {
		return value * Math.pow(10, unit);
	}
}
