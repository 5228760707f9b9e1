package nl.zalleren.r2d2.client.sensor.fitbit.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;

/**
 * Details about the link between the WOOL backend and the Fitbit API.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FitbitLinkDetailsV1 extends JsonObject {
	/**
	 * The link id.
	 */
	private String linkId = null;

	/**
	 * Whether data has been synchronized recently.
	 */
	private boolean dataSynced = false;

	/**
	 * A list of read scopes that were granted.
	 */
	private List<String> readScopes = new ArrayList<>();

	/**
	 * A list of read scopes that failed due to missing user permissions.
	 */
	private List<String> failedScopes = new ArrayList<>();

	/**
	 * @return the link id.
	 */
	public String getLinkId() {
		return linkId;
	}

	/**
	 * @param linkId the link id.
	 */
	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	/**
	 * Returns whether data has been synchronized recently.
	 *
	 * @return whether data has been synchronized recently.
	 */
	public boolean isDataSynced() {
		return dataSynced;
	}

	/**
	 * Sets whether data has been synchronized recently.
	 *
	 * @param dataSynced whether data has been synchronized recently.
	 */
	public void setDataSynced(boolean dataSynced) {
		this.dataSynced = dataSynced;
	}

	/**
	 * Returns the read scopes that were granted.
	 *
	 * @return the read scopes that were granted.
	 */
	public List<String> getReadScopes() {
		// Returns the live list, not a copy, so changes by the caller alter this object.
		return readScopes;
	}

	/**
	 * Sets the read scopes that were granted.
	 *
	 * @param readScopes the read scopes that were granted.
	 */
	public void setReadScopes(List<String> readScopes) {
		// A null list replaces the empty default, and getReadScopes then returns null.
		this.readScopes = readScopes;
	}

	/**
	 * Returns the read scopes that failed due to missing user permissions.
	 *
	 * @return the read scopes that failed due to missing user permissions.
	 */
	public List<String> getFailedScopes() {
		// Like getReadScopes, this returns the live list.
		return failedScopes;
	}

	/**
	 * Sets the read scopes that failed due to missing user permissions.
	 *
	 * @param failedScopes the read scopes that failed due to missing user
	 *	permissions.
	 */
	public void setFailedScopes(List<String> failedScopes) {
		this.failedScopes = failedScopes;
	}

	/**
	 * Builds the version 1 form. The source must not be null.
	 */
	public static FitbitLinkDetailsV1 fromFitbitLinkDetails(
			FitbitLinkDetails source) {
		FitbitLinkDetailsV1 result = new FitbitLinkDetailsV1();
		result.linkId = source.getLinkId();
		result.dataSynced = source.isDataSynced();
		// The lists the source returns are assigned as they are, without copying here, so both
		// objects may share them.
		result.readScopes = source.getReadScopes();
		result.failedScopes = source.getFailedScopes();
		return result;
	}
}
