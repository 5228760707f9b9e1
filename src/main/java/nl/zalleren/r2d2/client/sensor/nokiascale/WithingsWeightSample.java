/*
 * Database-mapped weight measurement for one user at one UTC time, holding BMI, weight, height and
 * the attribution of the weight reading. Each DatabaseField annotation picks the stored column
 * type for its field.
 */
package nl.zalleren.r2d2.client.sensor.nokiascale;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.client.sensor.nokia.api.NokiaMeasureAttribution;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class WithingsWeightSample extends UTCSample {
	/**
	 * The Java fields are int, but bmi and height are declared as SHORT columns and weight as INT;
	 * unset values stay 0, and the attribution stays null and is stored as a string.
	 */
	@DatabaseField(DatabaseType.SHORT)
	private int bmi = 0;
	@DatabaseField(DatabaseType.INT)
	private int weight = 0;
	@DatabaseField(DatabaseType.STRING)
	private NokiaMeasureAttribution weightAttrib = null;
	@DatabaseField(DatabaseType.SHORT)
	private int height = 0;

	public WithingsWeightSample() {
	}

	public WithingsWeightSample(String userId, DateTime utcTime) {
		super(userId, utcTime);
	}

	public int getBmi() {
		return bmi;
	}

	public void setBmi(int bmi) {
		this.bmi = bmi;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public NokiaMeasureAttribution getWeightAttrib() {
		return weightAttrib;
	}

	public void setWeightAttrib(NokiaMeasureAttribution weightAttrib) {
		this.weightAttrib = weightAttrib;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
