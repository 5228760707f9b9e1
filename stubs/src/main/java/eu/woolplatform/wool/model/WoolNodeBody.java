/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * the body of a dialogue node or of a part of it. */
package eu.woolplatform.wool.model;

import eu.woolplatform.wool.model.command.WoolCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The content of a node, of a clause of an if or random command, or of a reply statement: a
 * list of segments (text and commands) and the replies.
 */
public class WoolNodeBody {
	private List<Segment> segments = new ArrayList<>();
	private List<WoolReply> replies = new ArrayList<>();

	public WoolNodeBody() {
	}

	public WoolNodeBody(WoolNodeBody other) {
		segments.addAll(other.segments);
		replies.addAll(other.replies);
	}

	public List<Segment> getSegments() {
		return segments;
	}

	public void addSegment(Segment segment) {
		segments.add(segment);
	}

	public void clearSegments() {
		segments.clear();
	}

	public List<WoolReply> getReplies() {
		return replies;
	}

	public void addReply(WoolReply reply) {
		replies.add(reply);
	}

	/**
	 * Finds a reply by ID, also in the clauses of if and random commands.
	 */
	public WoolReply findReplyById(int replyId) {
		for (WoolReply reply : replies) {
			if (reply.getReplyId() == replyId)
				return reply;
		}
		for (Segment segment : segments) {
			if (!(segment instanceof CommandSegment))
				continue;
			for (WoolNodeBody body :
					((CommandSegment)segment).getCommand().getChildBodies()) {
				WoolReply reply = body.findReplyById(replyId);
				if (reply != null)
					return reply;
			}
		}
		return null;
	}

	/**
	 * Adds the names of the variables that are read in this body.
	 */
	public void collectReadVariables(Set<String> names) {
		for (Segment segment : segments) {
			if (segment instanceof TextSegment)
				((TextSegment)segment).getText().collectVariableNames(names);
			else
				((CommandSegment)segment).getCommand().collectReadVariables(names);
		}
		for (WoolReply reply : replies) {
			reply.collectReadVariables(names);
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		for (Segment segment : segments) {
			result.append(segment);
		}
		return result.toString();
	}

	public abstract static class Segment {
	}

	public static class TextSegment extends Segment {
		private final WoolVariableString text;

		public TextSegment(WoolVariableString text) {
			this.text = text;
		}

		public WoolVariableString getText() {
			return text;
		}

		@Override
		public String toString() {
			return text.toString();
		}
	}

	public static class CommandSegment extends Segment {
		private final WoolCommand command;

		public CommandSegment(WoolCommand command) {
			this.command = command;
		}

		public WoolCommand getCommand() {
			return command;
		}

		@Override
		public String toString() {
			return command.toString();
		}
	}
}
