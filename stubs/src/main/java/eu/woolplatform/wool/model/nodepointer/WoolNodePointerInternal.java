/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a reply target in the same dialogue. */
package eu.woolplatform.wool.model.nodepointer;

/**
 * A node of the same dialogue, or the end of the dialogue (node ID {@link #END_NODE_ID End}).
 */
public class WoolNodePointerInternal extends WoolNodePointer {
	public static final String END_NODE_ID = "End";

	public WoolNodePointerInternal(String nodeId) {
		super(nodeId);
	}

	public boolean isEndOfDialogue() {
		return END_NODE_ID.equals(getNodeId());
	}

	@Override
	public String toString() {
		return getNodeId();
	}
}
