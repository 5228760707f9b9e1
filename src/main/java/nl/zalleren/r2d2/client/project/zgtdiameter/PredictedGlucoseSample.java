/*
 * Holds one predicted glucose sample as a UTCSample. Its prediction values and optional extra data
 * are kept as Java objects and reach the database as JSON text. getValues and getExtra serialize
 * the in-memory objects, and setValues and setExtra parse text back into them, so valueList and
 * extraData carry the data. ExtraData holds a list of FormulaValues, one per formula, each with
 * parameters, inputs and noise.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Predicted glucose values.
 */
public class PredictedGlucoseSample extends UTCSample {
	@DatabaseField(DatabaseType.TEXT)
	private String values;
	private List<Double> valueList = new ArrayList<>();

	@DatabaseField(DatabaseType.TEXT_MB4)
	private String extra;
	private ExtraData extraData = null;

	public PredictedGlucoseSample() {
	}

	public PredictedGlucoseSample(String id, DateTime time) {
		super(id, time);
	}

	public String getValues() {
		// Serializes valueList on every call; for example, a list of 5.4 and 6.1 becomes the JSON
		// array [5.4,6.1].
		return JsonMapper.generate(valueList);
	}

	public void setValues(String values) throws ParseException {
		// Replaces the whole list; if parsing throws ParseException, the assignment never happens
		// and the previous list stays in place.
		this.valueList = JsonMapper.parse(values,
				new TypeReference<List<Double>>() {});
	}

	public List<Double> getValueList() {
		return valueList;
	}

	public void setValueList(List<Double> valueList) {
		this.valueList = valueList;
	}

	public String getExtra() {
		// A null ExtraData maps to a null column value, mirroring setExtra, which turns null text
		// back into null.
		return (extraData == null) ? null :
				JsonMapper.generate(extraData);
	}

	public void setExtra(String extra) throws ParseException {
		if (extra == null)
			extraData = null;
		else
			extraData = JsonMapper.parse(extra, ExtraData.class);
	}

	public ExtraData getExtraData() {
		return extraData;
	}

	public void setExtraData(ExtraData extraData) {
		this.extraData = extraData;
	}

	/**
	 * Extra data in the prediction.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ExtraData {
		/**
		 * Starts empty so that both addFormulaValues methods can append without a null check.
		 */
		private List<FormulaValues> formulaValues = new ArrayList<>();

		public List<FormulaValues> getFormulaValues() {
			return formulaValues;
		}

		public void setFormulaValues(List<FormulaValues> formulaValues) {
			this.formulaValues = formulaValues;
		}

		public void addFormulaValues(FormulaValues v) {
			formulaValues.add(v);
		}

		public void addFormulaValues(List<Double> parameters,
				List<Double> inputs, double noise) {
			formulaValues.add(new FormulaValues(parameters, inputs, noise));
		}
	}

	/**
	 * The values used in one of the prediction formulas.
	 */
	public static class FormulaValues {
		private List<Double> parameters = new ArrayList<>();
		private List<Double> inputs = new ArrayList<>();
		private double noise = 0.0;

		public FormulaValues() {
		}

		public FormulaValues(List<Double> parameters, List<Double> inputs,
				double noise) {
			// The given lists are stored as passed, not copied, so later changes made by the
			// caller show up here.
			this.parameters = parameters;
			this.inputs = inputs;
			this.noise = noise;
		}

		public List<Double> getParameters() {
			return parameters;
		}

		public void setParameters(List<Double> parameters) {
			this.parameters = parameters;
		}

		public List<Double> getInputs() {
			return inputs;
		}

		public void setInputs(List<Double> inputs) {
			this.inputs = inputs;
		}

		public double getNoise() {
			return noise;
		}

		public void setNoise(double noise) {
			this.noise = noise;
		}
	}
}
