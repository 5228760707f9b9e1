package nl.zalleren.r2d2.client.sensor.fitbit.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkResult;

/**
 * Old form of {@link nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkResult}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FitbitLinkResultV0 extends JsonObject {
	/**
	 * The link details, or <code>null</code> if no link is present.
	 */
	private FitbitLinkDetailsV0 link = null;

	/**
	 * @return the link details, or {@code null} if no link is present.
	 */
	public FitbitLinkDetailsV0 getLink() {
		return link;
	}

	/**
	 * @param link the link details, or {@code null} if no link is present.
	 */
	public void setLink(FitbitLinkDetailsV0 link) {
		this.link = link;
	}

	/**
	 * Returns a copy of a
	 * {@link nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkResult} with
	 * {@link FitbitLinkDetailsV0} instead.
	 *
	 * @param source the source {@link nl.zalleren.r2d2.client.sensor.fitbit
	 *	.FitbitLinkResult}.
	 * @return a copy with {@link FitbitLinkDetailsV0} instead.
	 */
	public static FitbitLinkResultV0 fromFitbitLinkResult(FitbitLinkResult
			source) {
		// The source must not be null. A source without a link gives a result whose link stays
		// null.
		FitbitLinkResultV0 result = new FitbitLinkResultV0();
		// Only a present link is converted, since FitbitLinkDetailsV0.fromFitbitLinkDetails reads
		// from its argument and cannot take null.
		if (source.getLink() != null) {
			result.link = FitbitLinkDetailsV0.fromFitbitLinkDetails(
					source.getLink());
		}
		return result;
	}
}
