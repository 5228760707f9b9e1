/*
 * Holds one named integer score of a questionnaire as a plain bean that Jackson binds from JSON,
 * skipping unknown properties.
 */
package nl.zalleren.r2d2.client.model.wool.questionnaire;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A named score of a questionnaire, stored in the score list of
 * QuestionnaireData.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class QuestionnaireScore {
	private String scoreName;
	private int scoreValue;

	/**
	 * The no-argument constructor lets Jackson create the object before setting fields; scoreValue
	 * stays 0 if absent.
	 */
	public QuestionnaireScore() {
	}

	public QuestionnaireScore(String scoreName, int scoreValue) {
		this.scoreName = scoreName;
		this.scoreValue = scoreValue;
	}

	public String getScoreName() {
		return scoreName;
	}

	public void setScoreName(String scoreName) {
		this.scoreName = scoreName;
	}

	public int getScoreValue() {
		return scoreValue;
	}

	public void setScoreValue(int scoreValue) {
		this.scoreValue = scoreValue;
	}
}
