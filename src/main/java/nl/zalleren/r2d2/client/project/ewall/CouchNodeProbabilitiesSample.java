/*
 * Holds one sample of node probabilities for a named agent, with its id and time set through the
 * UTC sample base; CouchNodeProbabilitiesTable passes this class to its base table definition.
 */
package nl.zalleren.r2d2.client.project.ewall;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class CouchNodeProbabilitiesSample extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String agentName;

	/**
	 * The probabilities are kept as one string, with a different column type from agentName.
	 */
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String probabilities;

	public CouchNodeProbabilitiesSample() {
	}

	public CouchNodeProbabilitiesSample(String id, DateTime time) {
		super(id, time);
	}

	public String getAgentName() {
		return agentName;
	}

	public void setAgentName(String agentName) {
		this.agentName = agentName;
	}

	public String getProbabilities() {
		return probabilities;
	}

	public void setProbabilities(String probabilities) {
		this.probabilities = probabilities;
	}
}
