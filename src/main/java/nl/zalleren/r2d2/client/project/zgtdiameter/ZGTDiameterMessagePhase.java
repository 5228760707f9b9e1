/*
 * Immutable day range with value semantics. Jackson builds it from the two properties, the
 * accessor methods write them back out, and equals and hashCode both use the two days.
 */
package nl.zalleren.r2d2.client.project.zgtdiameter;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Range of days (both inclusive) in which a message may be shown. JSON:
 * {"startDay": 1, "endDay": 7}.
 */
public class ZGTDiameterMessagePhase {
	private final int startDay;
	private final int endDay;

	@JsonCreator
	public ZGTDiameterMessagePhase(@JsonProperty("startDay") int startDay,
			@JsonProperty("endDay") int endDay) {
		this.startDay = startDay;
		this.endDay = endDay;
	}

	@JsonProperty("startDay")
	public int startDay() {
		return startDay;
	}

	@JsonProperty("endDay")
	public int endDay() {
		return endDay;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		ZGTDiameterMessagePhase other = (ZGTDiameterMessagePhase)obj;
		// Two phases are equal only when both days match, so {1,7} and {1,8} differ.
		return startDay == other.startDay && endDay == other.endDay;
	}

	@Override
	public int hashCode() {
		// For example, startDay 1 and endDay 7 give 31 * 1 + 7 = 38. Equal phases always share a
		// hash because both methods use the same two fields.
		return 31 * startDay + endDay;
	}

	@Override
	public String toString() {
		return "ZGTDiameterMessagePhase[startDay=" + startDay + ", endDay=" +
				endDay + "]";
	}
}
