/*
 * Application score activity for reporting to GOAL. It adds a subtype, a normalized score and the
 * game score text to the inherited type and the local start and end.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALWriteReportedScoreActivity
		extends GOALWriteReportedActivity {
	@JsonProperty("SubType")
	private String subType;
	@JsonProperty("NormalizedScore")
	private int normalizedScore;
	@JsonProperty("GameScore")
	private String gameScore;

	/**
	 * The type is fixed to ApplicationScore at construction, so callers only set the subtype, the
	 * scores and the times.
	 */
	public GOALWriteReportedScoreActivity() {
		setType("ApplicationScore");
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public int getNormalizedScore() {
		return normalizedScore;
	}

	public void setNormalizedScore(int normalizedScore) {
		this.normalizedScore = normalizedScore;
	}

	public String getGameScore() {
		return gameScore;
	}

	public void setGameScore(String gameScore) {
		this.gameScore = gameScore;
	}
}
