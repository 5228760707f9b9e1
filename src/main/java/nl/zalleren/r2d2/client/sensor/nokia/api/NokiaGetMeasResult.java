/*
 * Jackson binds a getmeas reply into two levels. The outer object holds the status code, and the
 * nested Body holds the update time, the zone text, the paging numbers and the list of
 * NokiaMeasureGroup items. Callers read the status before they use the body.
 */
package nl.zalleren.r2d2.client.sensor.nokia.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Response of the Nokia (Withings) request measure?action=getmeas: {"status": 0, "body":
 * {"updatetime": ..., "timezone": "...", "measuregrps": [...], "more": 0, "offset": 0}}. Status 0
 * means success. Unknown fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class NokiaGetMeasResult extends JsonObject {
	private int status;
	/**
	 * Unlike the body's list, this has no default and stays null when the reply has no "body" key.
	 */
	private Body body;

	public NokiaGetMeasResult() {
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Body getBody() {
		return body;
	}

	public void setBody(Body body) {
		this.body = body;
	}

	/**
	 * Body of the response.
	 */
	@JsonIgnoreProperties(ignoreUnknown=true)
	public static class Body extends JsonObject {
		/**
		 * A long, so values past the int range bind without overflow.
		 */
		private long updatetime;
		private String timezone;
		/**
		 * Starts as an empty list, so iterating over it is safe when the key is absent.
		 */
		private List<NokiaMeasureGroup> measuregrps = new ArrayList<>();
		/**
		 * The key names match the field names directly, so no explicit names are needed; both
		 * values default to 0.
		 */
		private int more;
		private int offset;

		public long getUpdatetime() {
			return updatetime;
		}

		public void setUpdatetime(long updatetime) {
			this.updatetime = updatetime;
		}

		public String getTimezone() {
			return timezone;
		}

		public void setTimezone(String timezone) {
			this.timezone = timezone;
		}

		public List<NokiaMeasureGroup> getMeasuregrps() {
			return measuregrps;
		}

		public void setMeasuregrps(List<NokiaMeasureGroup> measuregrps) {
			this.measuregrps = measuregrps;
		}

		public int getMore() {
			return more;
		}

		public void setMore(int more) {
			this.more = more;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}
	}
}
