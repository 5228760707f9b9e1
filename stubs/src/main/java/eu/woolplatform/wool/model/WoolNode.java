/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a dialogue node. */
package eu.woolplatform.wool.model;

public class WoolNode {
	private WoolNodeHeader header;
	private WoolNodeBody body;

	public WoolNode(WoolNodeHeader header, WoolNodeBody body) {
		this.header = header;
		this.body = body;
	}

	/**
	 * Copies the header and the segment and reply lists of the body, so the copy can be changed
	 * without changing the original. Segments and replies are shared (they are not changed).
	 */
	public WoolNode(WoolNode other) {
		this.header = new WoolNodeHeader(other.header);
		this.body = new WoolNodeBody(other.body);
	}

	public String getTitle() {
		return header.getTitle();
	}

	public WoolNodeHeader getHeader() {
		return header;
	}

	public WoolNodeBody getBody() {
		return body;
	}

	@Override
	public String toString() {
		return header.getTitle();
	}
}
