/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * header of a dialogue node. */
package eu.woolplatform.wool.model;

public class WoolNodeHeader {
	private String title;
	private String speaker = null;

	public WoolNodeHeader(String title) {
		this.title = title;
	}

	public WoolNodeHeader(WoolNodeHeader other) {
		this.title = other.title;
		this.speaker = other.speaker;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSpeaker() {
		return speaker;
	}

	public void setSpeaker(String speaker) {
		this.speaker = speaker;
	}
}
