/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a dialogue definition. */
package eu.woolplatform.wool.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A dialogue: its name and its nodes by title. The dialogue starts at the node
 * {@link #START_NODE_ID Start}.
 */
public class WoolDialogue {
	public static final String START_NODE_ID = "Start";

	private final String dialogueName;
	private final Map<String,WoolNode> nodes = new LinkedHashMap<>();

	public WoolDialogue(String dialogueName) {
		this.dialogueName = dialogueName;
	}

	public String getDialogueName() {
		return dialogueName;
	}

	public void addNode(WoolNode node) {
		nodes.put(node.getTitle(), node);
	}

	/**
	 * Returns the nodes in the order of the file.
	 */
	public List<WoolNode> getNodes() {
		return new ArrayList<>(nodes.values());
	}

	/**
	 * Returns the node with the specified title, or null.
	 */
	public WoolNode getNodeById(String nodeId) {
		return nodes.get(nodeId);
	}

	public WoolNode getStartNode() {
		return nodes.get(START_NODE_ID);
	}

	/**
	 * Returns the names of the variables that the dialogue reads anywhere.
	 */
	public Set<String> getVariablesNeeded() {
		Set<String> names = new LinkedHashSet<>();
		for (WoolNode node : nodes.values()) {
			node.getBody().collectReadVariables(names);
		}
		return names;
	}

	@Override
	public String toString() {
		return dialogueName;
	}
}
