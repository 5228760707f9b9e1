/*
 * Holds one exercise, and its nested XMLHandler builds a list of exercises from an exercises XML
 * document through SAX callbacks. startElement checks each element against its depth and opens a
 * buffer for elements that carry text. characters appends into that buffer, and endElement trims
 * the text and stores it on the exercise being built. Closing an exercise element runs
 * finishExercise, which checks the required parts and moves the exercise into the result. The
 * handler keeps this state between callbacks and never resets the result, so one instance serves
 * one document.
 */
package nl.zalleren.r2d2.client.project.smartwork;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A SmartWork exercise as defined in the exercises file (asset "exercises.xml" of the project,
 * possibly localised). The video and thumbnail are fetched from the project service by ID.
 * Format:
 *
 * <pre>
 * &lt;exercises&gt;
 *   &lt;exercise id="neck_rotation"&gt;
 *     &lt;title&gt;Neck rotation&lt;/title&gt;
 *     &lt;duration&gt;95&lt;/duration&gt;                  &lt;!-- seconds, required --&gt;
 *     &lt;bodyPart&gt;neck&lt;/bodyPart&gt;                 &lt;!-- 0..n: shoulders, neck, back, arms, legs --&gt;
 *     &lt;bodyPart&gt;shoulders&lt;/bodyPart&gt;
 *     &lt;introduction&gt;Loosens the &amp;lt;b&amp;gt;neck&amp;lt;/b&amp;gt;.&lt;/introduction&gt;  &lt;!-- optional --&gt;
 *     &lt;execution&gt;                                &lt;!-- required, 1..n steps --&gt;
 *       &lt;step&gt;Sit up straight.&lt;/step&gt;
 *       &lt;step&gt;&lt;![CDATA[Turn your head <i>slowly</i>.]]&gt;&lt;/step&gt;
 *     &lt;/execution&gt;
 *     &lt;repetitions&gt;3 times each side&lt;/repetitions&gt;  &lt;!-- optional --&gt;
 *   &lt;/exercise&gt;
 * &lt;/exercises&gt;
 * </pre>
 *
 * Introduction, steps and repetitions are HTML text: write markup escaped or in CDATA.
 */
public class ExerciseDefinition {
	private String id;
	private String title = null;
	private String introduction = null;
	/**
	 * Stays null until an execution element opens, so finishExercise rejects both a missing
	 * execution and an empty one.
	 */
	private List<String> execution = null;
	private String repetitions = null;
	/**
	 * Stays 0 until a duration element is read; finishExercise rejects any value of 0 or below.
	 */
	private int duration = 0;
	/**
	 * Only ever appended to, so bodyPart values keep document order and duplicates are kept.
	 */
	private List<String> bodyParts = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String introduction) {
		this.introduction = introduction;
	}

	public List<String> getExecution() {
		return execution;
	}

	public void setExecution(List<String> execution) {
		this.execution = execution;
	}

	public String getRepetitions() {
		return repetitions;
	}

	public void setRepetitions(String repetitions) {
		this.repetitions = repetitions;
	}

	/**
	 * Returns the duration in seconds.
	 *
	 * @return the duration in seconds
	 */
	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public List<String> getBodyParts() {
		return bodyParts;
	}

	public void setBodyParts(List<String> bodyParts) {
		this.bodyParts = bodyParts;
	}

	public static class XMLHandler extends
			AbstractSimpleSAXHandler<List<ExerciseDefinition>> {
		/**
		 * Exercises that passed finishExercise, in document order.
		 */
		private List<ExerciseDefinition> result = new ArrayList<>();
		/**
		 * The exercise whose element is open now; null between exercise elements.
		 */
		private ExerciseDefinition current = null;
		/**
		 * Non-null only while an element that carries text is open. characters uses it to tell
		 * allowed text from stray text.
		 */
		private StringBuilder text = null;

		@Override
		public void startElement(String localName, Attributes attr,
				List<String> path) throws ParseException {
			// path lists the open ancestor elements, so its size is the depth: 0 for the root, 1
			// for exercise, 2 for its children and 3 for steps.
			if (path.size() == 0) {
				if (!localName.equals("exercises")) {
					throw new ParseException("Expected element \"exercises\", " +
							"found: " + localName);
				}
			} else if (path.size() == 1) {
				if (!localName.equals("exercise")) {
					throw new ParseException("Expected element \"exercise\", " +
							"found: " + localName);
				}
				current = new ExerciseDefinition();
				// The id is read when the element opens, so the error messages in finishExercise
				// can name the exercise.
				current.id = readAttribute(attr, "id", 1, null);
			} else if (path.size() == 2) {
				switch (localName) {
				case "title":
				case "duration":
				case "bodyPart":
				case "introduction":
				case "repetitions":
					// A fresh buffer for each element, so text from an earlier element never
					// carries over.
					text = new StringBuilder();
					break;
				case "execution":
					// Each execution element replaces the list, so a second execution block drops
					// the steps of the first.
					current.execution = new ArrayList<>();
					break;
				default:
					throw new ParseException("Unexpected element: " + localName);
				}
			} else if (path.size() == 3 && path.get(2).equals("execution") &&
					localName.equals("step")) {
				// A step is allowed only when path is [exercises, exercise, execution]. Anything
				// else at depth 3 or deeper falls through to the error below.
				text = new StringBuilder();
			} else {
				throw new ParseException("Unexpected element: " + localName);
			}
		}

		@Override
		public void characters(String chars, List<String> path)
				throws ParseException {
			// SAX may deliver the text of one element in several chunks, so the chunks are
			// appended.
			if (text != null) {
				text.append(chars);
			} else if (chars.trim().length() > 0) {
				throw new ParseException("Unexpected text content: " +
						chars.trim());
			}
		}

		@Override
		public void endElement(String localName, List<String> path)
				throws ParseException {
			// Depth 1 means an exercise is closing. The root end and the execution end have no
			// buffer, so they reach the early return below.
			if (path.size() == 1) {
				finishExercise();
				return;
			}
			if (text == null)
				return;
			String value = text.toString().trim();
			// Cleared before the switch, so any text after this element counts as stray.
			text = null;
			switch (localName) {
			case "title":
				current.title = value;
				break;
			case "duration":
				try {
					// For example "95" gives 95 seconds, and " 95 " also works after the trim.
					// "95s" or an empty duration element throws.
					current.duration = Integer.parseInt(value);
				} catch (NumberFormatException ex) {
					throw new ParseException("Invalid duration: " + value);
				}
				break;
			case "bodyPart":
				// An empty bodyPart is skipped. Names are not checked against any fixed set.
				if (!value.isEmpty())
					current.bodyParts.add(value);
				break;
			case "introduction":
				// An empty introduction, like an empty repetitions element below, becomes null,
				// the same as leaving the element out.
				current.introduction = value.isEmpty() ? null : value;
				break;
			case "repetitions":
				current.repetitions = value.isEmpty() ? null : value;
				break;
			case "step":
				// An empty step is still added and counts toward the one-step minimum.
				current.execution.add(value);
				break;
			}
		}

		private void finishExercise() throws ParseException {
			if (current.title == null || current.title.isEmpty()) {
				throw new ParseException("Title not specified in exercise \"" +
						current.id + "\"");
			}
			// Covers a missing duration element, which leaves 0, as well as a zero or negative
			// value.
			if (current.duration <= 0) {
				throw new ParseException("Duration not specified in " +
						"exercise \"" + current.id + "\"");
			}
			if (current.execution == null || current.execution.isEmpty()) {
				throw new ParseException("No execution steps specified in " +
						"exercise \"" + current.id + "\"");
			}
			// Reached only when all three checks pass. Clearing current gives the next exercise a
			// fresh start.
			result.add(current);
			current = null;
		}

		@Override
		public List<ExerciseDefinition> getObject() {
			return result;
		}
	}
}
