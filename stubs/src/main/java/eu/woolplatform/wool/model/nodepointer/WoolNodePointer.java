/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the target of a reply. */
package eu.woolplatform.wool.model.nodepointer;

public abstract class WoolNodePointer {
	private final String nodeId;

	protected WoolNodePointer(String nodeId) {
		this.nodeId = nodeId;
	}

	public String getNodeId() {
		return nodeId;
	}
}
