/*
 * Flattens a dialogue into a list of node variants, one for each combination of if or random
 * branches, so each possible text can be viewed on its own. Each node is copied with its segments
 * cleared, and its original segments are then replayed onto every variant. Plain segments are
 * appended to all variants. An if or random command multiplies the variants, one group per branch,
 * and appends that branch's expanded body to its group. Branch bodies are expanded recursively, so
 * nested commands multiply further, and the branch labels are appended to each variant's title.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import eu.woolplatform.wool.model.WoolDialogue;
import eu.woolplatform.wool.model.WoolNode;
import eu.woolplatform.wool.model.WoolNodeBody;
import eu.woolplatform.wool.model.WoolNodeHeader;
import eu.woolplatform.wool.model.WoolReply;
import eu.woolplatform.wool.model.command.WoolIfCommand;
import eu.woolplatform.wool.model.command.WoolRandomCommand;

import java.util.ArrayList;
import java.util.List;

public class WoolTestDialogueNodeExpander {
	/**
	 * Results stay in the dialogue's node order, with each node's variants kept together.
	 */
	public static List<WoolNode> expandNodes(WoolDialogue dialogue) {
		List<WoolNode> nodes = new ArrayList<>();
		for (WoolNode node : dialogue.getNodes()) {
			nodes.addAll(expandNode(node));
		}
		return nodes;
	}

	private static List<WoolNode> expandNode(WoolNode node) {
		List<WoolNode> expandedNodes = new ArrayList<>();

		WoolNode newNode = new WoolNode(node);
		newNode.getBody().clearSegments();

		// The list starts with one empty copy of the node; later segments extend or multiply it.
		expandedNodes.add(newNode);
		for (WoolNodeBody.Segment segment : node.getBody().getSegments()) {
			if (isIfCommandSegment(segment)) {
				expandIfCommand((WoolNodeBody.CommandSegment)segment, expandedNodes);
			} else if (isRandomCommandSegment(segment)) {
				expandRandomCommand((WoolNodeBody.CommandSegment)segment, expandedNodes);
			} else {
				// The same segment object is added to every variant built so far.
				addSegmentToNodes(segment, expandedNodes);
			}
		}
		return expandedNodes;
	}

	private static boolean isIfCommandSegment(WoolNodeBody.Segment segment) {
		if (!(segment instanceof WoolNodeBody.CommandSegment)) return false;
		return ((WoolNodeBody.CommandSegment)segment).getCommand() instanceof WoolIfCommand;
	}

	private static void expandIfCommand(WoolNodeBody.CommandSegment segment,
			List<WoolNode> expandedNodes) {
		WoolIfCommand ifCommand = (WoolIfCommand)segment.getCommand();
		List<WoolNode> commandNodes = new ArrayList<>();
		// Each clause becomes a temporary node titled "(if n)" with n counted from 1, expanded
		// recursively, so one clause may give several command nodes.
		for (int i = 0; i < ifCommand.getIfClauses().size(); i++) {
			WoolIfCommand.Clause clause = ifCommand.getIfClauses().get(i);
			String title = "(if " + (i+1) + ")";
			WoolNode node = new WoolNode(new WoolNodeHeader(title), clause.getStatement());
			commandNodes.addAll(expandNode(node));
		}
		if (ifCommand.getElseClause() != null) {
			WoolNode node = new WoolNode(new WoolNodeHeader("(else)"),
					ifCommand.getElseClause());
			commandNodes.addAll(expandNode(node));
		}

		// Without an else clause, one extra group is made that gets nothing appended, for the case
		// where no clause applies. For example, 2 variants and an if with 2 single-variant clauses
		// and no else give newCount 2, so 6 variants. Indices 0-1 get "(if 1)", 2-3 get "(if 2)"
		// and 4-5 are left unchanged. With an else there are 3 command nodes, newCount is 2, and
		// all three groups get a branch.
		int newCount = commandNodes.size()-1;
		if (ifCommand.getElseClause() == null) newCount++;
		int originalNodeCount = expandedNodes.size();
		for (int i = 0; i < newCount; i++) {
			for (int j = 0; j < originalNodeCount; j++) {
				// Copies are made only of the first originalNodeCount entries, so group k occupies
				// indices k*originalNodeCount to (k+1)*originalNodeCount-1.
				expandedNodes.add(new WoolNode(expandedNodes.get(j)));
			}
		}
		for (int i = 0; i < commandNodes.size(); i++) {
			WoolNode commandNode = commandNodes.get(i);
			for (int j = 0; j < originalNodeCount; j++) {
				WoolNode expandedNode = expandedNodes.get(i*originalNodeCount + j);
				expandedNode.getHeader().setTitle(expandedNode.getTitle() + " " +
						commandNode.getTitle());
				appendBody(expandedNode.getBody(), commandNode.getBody());
			}
		}
	}

	private static boolean isRandomCommandSegment(WoolNodeBody.Segment segment) {
		if (!(segment instanceof WoolNodeBody.CommandSegment)) return false;
		return ((WoolNodeBody.CommandSegment)segment).getCommand() instanceof WoolRandomCommand;
	}

	private static void expandRandomCommand(WoolNodeBody.CommandSegment segment,
			List<WoolNode> expandedNodes) {
		WoolRandomCommand randomCommand = (WoolRandomCommand)segment.getCommand();
		List<WoolNode> commandNodes = new ArrayList<>();
		for (int i = 0; i < randomCommand.getClauses().size(); i++) {
			WoolRandomCommand.Clause clause = randomCommand.getClauses().get(i);
			String title = "(random " + (i+1) + ")";
			WoolNode node = new WoolNode(new WoolNodeHeader(title), clause.getStatement());
			commandNodes.addAll(expandNode(node));
		}

		// A random command always takes one of its clauses, so every group gets one; with 3
		// command nodes and 2 variants, this gives 6 variants and none left unchanged.
		int newCount = commandNodes.size()-1;
		int originalNodeCount = expandedNodes.size();
		for (int i = 0; i < newCount; i++) {
			for (int j = 0; j < originalNodeCount; j++) {
				expandedNodes.add(new WoolNode(expandedNodes.get(j)));
			}
		}
		for (int i = 0; i < commandNodes.size(); i++) {
			WoolNode commandNode = commandNodes.get(i);
			for (int j = 0; j < originalNodeCount; j++) {
				WoolNode expandedNode = expandedNodes.get(i*originalNodeCount + j);
				expandedNode.getHeader().setTitle(expandedNode.getTitle() + " " +
						commandNode.getTitle());
				appendBody(expandedNode.getBody(), commandNode.getBody());
			}
		}
	}

	/**
	 * Appends the branch's segments and replies after what the target already holds, so text that
	 * follows the command lands after the branch text.
	 */
	private static void appendBody(WoolNodeBody target, WoolNodeBody source) {
		for (WoolNodeBody.Segment segment : source.getSegments()) {
			target.addSegment(segment);
		}
		for (WoolReply reply : source.getReplies()) {
			target.addReply(reply);
		}
	}

	private static void addSegmentToNodes(WoolNodeBody.Segment segment,
			List<WoolNode> nodes) {
		for (WoolNode node : nodes) {
			node.getBody().addSegment(segment);
		}
	}
}
