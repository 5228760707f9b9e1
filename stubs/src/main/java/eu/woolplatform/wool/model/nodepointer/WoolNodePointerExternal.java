/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a reply target in another dialogue. */
package eu.woolplatform.wool.model.nodepointer;

public class WoolNodePointerExternal extends WoolNodePointer {
	private final String dialogueId;

	public WoolNodePointerExternal(String dialogueId, String nodeId) {
		super(nodeId);
		this.dialogueId = dialogueId;
	}

	public String getDialogueId() {
		return dialogueId;
	}

	@Override
	public String toString() {
		return dialogueId + "." + getNodeId();
	}
}
