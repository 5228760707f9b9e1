/*
 * When Jackson maps JSON onto this object, it keeps only the link details and ignores any other
 * properties; link stays null if the JSON has no link field.
 */
package nl.zalleren.r2d2.client.sensor.fitbit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FitbitLinkResult extends JsonObject {
	private FitbitLinkDetails link = null;

	public FitbitLinkDetails getLink() {
		return link;
	}

	public void setLink(FitbitLinkDetails link) {
		this.link = link;
	}
}
