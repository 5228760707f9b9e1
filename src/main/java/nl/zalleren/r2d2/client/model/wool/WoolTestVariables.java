package nl.zalleren.r2d2.client.model.wool;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.type.TypeReference;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * Initial WOOL variables of a test user, stored as a JSON object.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class WoolTestVariables extends UTCSample {
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String variables;

	public WoolTestVariables() {
	}

	public WoolTestVariables(String user, DateTime time) {
		super(user, time);
	}

	public String getVariables() {
		return variables;
	}

	public void setVariables(String variables) {
		this.variables = variables;
	}

	/**
	 * Returns the variables as a map from variable name to value. If no
	 * variables are set, this method returns an empty map.
	 *
	 * @return the variables
	 * @throws IllegalStateException if the variables are not a JSON object
	 */
	@JsonIgnore
	public Map<String,Object> getVariablesMap() {
		if (variables == null || variables.trim().isEmpty())
			return new LinkedHashMap<>();
		try {
			Map<String,Object> result = JsonMapper.parse(variables,
					new TypeReference<LinkedHashMap<String,Object>>() {});
			return result == null ? new LinkedHashMap<>() : result;
		} catch (ParseException ex) {
			throw new IllegalStateException(
					"Invalid JSON object in WOOL test variables: " +
					ex.getMessage(), ex);
		}
	}
}
