package nl.zalleren.r2d2.client.project.frail;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * State of a YARRDN agent model of the user (tables "yarrdn_&lt;type&gt;_model"). The model is JSON text.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class YARRDNAgentModel extends UTCSample {
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String model;

	public YARRDNAgentModel() {
	}

	public YARRDNAgentModel(String user, DateTime time) {
		super(user, time);
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}
}
