/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a statement as sent to the dialogue screen. */
package eu.woolplatform.wool.model.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The statement of a node or a reply: text (may contain HTML), input fields and actions.
 */
public class DialogueStatement {
	private final List<Segment> segments = new ArrayList<>();

	public List<Segment> getSegments() {
		return segments;
	}

	public void addSegment(Segment segment) {
		segments.add(segment);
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
		private final String text;

		public TextSegment(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * An input field. Input type "text" or "numeric"; parameters "variableName" (String) and
	 * optional "min" and "max" (Integer).
	 */
	public static class InputSegment extends Segment {
		private final String inputType;
		private final Map<String,?> parameters;

		public InputSegment(String inputType, Map<String,?> parameters) {
			this.inputType = inputType;
			this.parameters = parameters;
		}

		public String getInputType() {
			return inputType;
		}

		public Map<String,?> getParameters() {
			return parameters;
		}

		@Override
		public String toString() {
			return "[input " + inputType + " " + parameters + "]";
		}
	}

	public static class ActionSegment extends Segment {
		private final DialogueAction action;

		public ActionSegment(DialogueAction action) {
			this.action = action;
		}

		public DialogueAction getAction() {
			return action;
		}

		@Override
		public String toString() {
			return "";
		}
	}
}
