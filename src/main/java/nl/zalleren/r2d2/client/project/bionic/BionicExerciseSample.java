/*
 * Stores a named, local-time sample whose payload is a BionicExerciseData object, kept as JSON
 * text in a TEXT database column.
 */
package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.client.model.sample.LocalTimeSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.LocalDateTime;

public class BionicExerciseSample extends LocalTimeSample {
	@DatabaseField(DatabaseType.TEXT)
	private String data;
	private BionicExerciseData dataObject;

	public BionicExerciseSample() {
	}

	public BionicExerciseSample(String name, LocalDateTime time) {
		super(name, time);
	}

	/**
	 * The JSON is generated from dataObject on each call, and setData parses text back into
	 * dataObject, so both accessors go through the parsed object; invalid JSON surfaces as a
	 * ParseException from setData.
	 */
	public String getData() {
		return JsonMapper.generate(dataObject);
	}

	public void setData(String data) throws ParseException {
		this.dataObject = JsonMapper.parse(data, BionicExerciseData.class);
	}

	public BionicExerciseData getDataObject() {
		return dataObject;
	}

	public void setDataObject(BionicExerciseData dataObject) {
		this.dataObject = dataObject;
	}
}
