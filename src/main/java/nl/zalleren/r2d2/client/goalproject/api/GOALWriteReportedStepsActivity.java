/*
 * Steps activity for reporting to GOAL. It sends its step Count next to the inherited type and the
 * local start and end, and the constructor fixes Type to Steps.
 */
package nl.zalleren.r2d2.client.goalproject.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class GOALWriteReportedStepsActivity
		extends GOALWriteReportedActivity {
	@JsonProperty("Count")
	private int count;

	public GOALWriteReportedStepsActivity() {
		setType("Steps");
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
