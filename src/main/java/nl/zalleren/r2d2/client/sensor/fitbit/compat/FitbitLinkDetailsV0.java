/*
 * Holds a Fitbit link's id and its data-synced flag as a JSON object with only those two fields.
 * fromFitbitLinkDetails builds one by copying both values from a FitbitLinkDetails, which must not
 * be null.
 */
package nl.zalleren.r2d2.client.sensor.fitbit.compat;

import eu.woolplatform.utils.json.JsonObject;

import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkDetails;

public class FitbitLinkDetailsV0 extends JsonObject {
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

	public static FitbitLinkDetailsV0 fromFitbitLinkDetails(FitbitLinkDetails
			source) {
		FitbitLinkDetailsV0 result = new FitbitLinkDetailsV0();
		result.linkId = source.getLinkId();
		result.dataSynced = source.isDataSynced();
		return result;
	}
}
