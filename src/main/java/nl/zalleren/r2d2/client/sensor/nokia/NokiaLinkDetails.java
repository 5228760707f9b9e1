/*
 * Holds the JSON fields of a Nokia service link: its identifier and whether its data has been
 * synced. Unknown properties are ignored when the JSON is read.
 */
package nl.zalleren.r2d2.client.sensor.nokia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NokiaLinkDetails extends JsonObject {
	/**
	 * This stays null, and dataSynced stays false, when the JSON leaves the field out.
	 */
	private String linkId = null;
	private boolean dataSynced = false;
	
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
}
