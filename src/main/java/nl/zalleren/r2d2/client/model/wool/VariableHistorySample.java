/*
 * Records the value of one named variable for a user at a point in time. The value is held as an
 * arbitrary object and kept in the database as JSON text, which is generated on read and parsed on
 * write.
 */
package nl.zalleren.r2d2.client.model.wool;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class VariableHistorySample extends UTCSample {
	@DatabaseField(value = DatabaseType.STRING, index = true)
	private String variable;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String value;
	private Object valueObject;

	public VariableHistorySample() {
	}

	public VariableHistorySample(String user, DateTime time) {
		super(user, time);
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(String variable) {
		this.variable = variable;
	}

	/**
	 * The value is produced from valueObject on each call, so the column always holds the JSON
	 * form of the current object.
	 */
	public String getValue() {
		return JsonMapper.generate(valueObject);
	}

	/**
	 * The value is parsed into a plain Object, so it comes back as whatever general type the JSON
	 * parser picks, which may differ from the type originally passed to setValueObject.
	 */
	public void setValue(String value) throws ParseException {
		valueObject = JsonMapper.parse(value, Object.class);
	}

	public Object getValueObject() {
		return valueObject;
	}

	public void setValueObject(Object valueObject) {
		this.valueObject = valueObject;
	}
}
