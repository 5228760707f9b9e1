package nl.zalleren.r2d2.client.project.smartwork;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

/**
 * The intervention that is currently active for the user (table "current_intervention"). The data
 * is the JSON of the intervention.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class CurrentIntervention extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String interventionId;
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String data;

	public CurrentIntervention() {
	}

	public CurrentIntervention(String user, DateTime time) {
		super(user, time);
	}

	public String getInterventionId() {
		return interventionId;
	}

	public void setInterventionId(String interventionId) {
		this.interventionId = interventionId;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
