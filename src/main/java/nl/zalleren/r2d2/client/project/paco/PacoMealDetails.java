/*
 * A plain bean for a meal's JSON details: who prepared it, who it was eaten with, and a rating.
 * Jackson reads and writes it through the getters and setters.
 */
package nl.zalleren.r2d2.client.project.paco;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Lets JSON with extra keys still parse, so details carrying fields this class lacks do not fail.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PacoMealDetails {
	/**
	 * Fields absent from the JSON keep these defaults: false, null and a rating of 0.
	 */
	private boolean preparedBySelf = false;
	private String preparedBy = null;
	private boolean eatenAlone = false;
	private String eatenWith = null;
	private int rating = 0;
	
	public boolean isPreparedBySelf() {
		return preparedBySelf;
	}

	public void setPreparedBySelf(boolean preparedBySelf) {
		this.preparedBySelf = preparedBySelf;
	}

	public String getPreparedBy() {
		return preparedBy;
	}

	public void setPreparedBy(String preparedBy) {
		this.preparedBy = preparedBy;
	}

	public boolean isEatenAlone() {
		return eatenAlone;
	}

	public void setEatenAlone(boolean eatenAlone) {
		this.eatenAlone = eatenAlone;
	}

	public String getEatenWith() {
		return eatenWith;
	}

	public void setEatenWith(String eatenWith) {
		this.eatenWith = eatenWith;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}
}
