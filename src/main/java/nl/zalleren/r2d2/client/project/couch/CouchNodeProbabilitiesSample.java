/*
 * Represents a timestamped per-user record that pairs an agent name with a probabilities text;
 * both are stored as database fields.
 */
package nl.zalleren.r2d2.client.project.couch;

import nl.zalleren.r2d2.client.model.sample.UTCSample;
import nl.zalleren.r2d2.dao.DatabaseField;
import nl.zalleren.r2d2.dao.DatabaseType;

import org.joda.time.DateTime;

public class CouchNodeProbabilitiesSample extends UTCSample {
	@DatabaseField(DatabaseType.STRING)
	private String agentName;
	/**
	 * Stored as TEXT_MB4 rather than STRING, so it holds the probabilities as one text value that
	 * this class never parses.
	 */
	@DatabaseField(DatabaseType.TEXT_MB4)
	private String probabilities;

	public CouchNodeProbabilitiesSample() {
	}

	public CouchNodeProbabilitiesSample(String userId, DateTime time) {
		super(userId, time);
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
