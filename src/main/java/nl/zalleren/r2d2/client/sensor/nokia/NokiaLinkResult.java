/*
 * Wraps the link details under a single link field and ignores any other fields in the JSON.
 */
package nl.zalleren.r2d2.client.sensor.nokia;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

@JsonIgnoreProperties(ignoreUnknown=true)
public class NokiaLinkResult extends JsonObject {
	/**
	 * This stays null when the JSON has no link field.
	 */
	private NokiaLinkDetails link = null;

	public NokiaLinkDetails getLink() {
		return link;
	}

	public void setLink(NokiaLinkDetails link) {
		this.link = link;
	}
}
