package nl.zalleren.r2d2.client.sensor.fitbit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Details about the link between the R2D2 server and the Fitbit API, as returned by the server:
 * {"linkId": "...", "dataSynced": true, "readScopes": ["activity", ...], "failedScopes": [...]}.
 * The failed scopes are read scopes that failed because of missing user permissions.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class FitbitLinkDetails extends JsonObject {
	private String linkId;
	private boolean dataSynced;
	private List<String> readScopes = new ArrayList<>();
	private List<String> failedScopes = new ArrayList<>();

	public FitbitLinkDetails() {
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public boolean isDataSynced() {
		return dataSynced;
	}

	public void setDataSynced(boolean dataSynced) {
		this.dataSynced = dataSynced;
	}

	public List<String> getReadScopes() {
		return readScopes;
	}

	public void setReadScopes(List<String> readScopes) {
		this.readScopes = readScopes;
	}

	public List<String> getFailedScopes() {
		return failedScopes;
	}

	public void setFailedScopes(List<String> failedScopes) {
		this.failedScopes = failedScopes;
	}
}
