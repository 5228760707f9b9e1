package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Exercise training (num 1 or 2) of a week in the Bionic exercise program. It lists the video
 * exercises in the order in which they are done. XML (a "training" element inside a "week" of
 * the exercise program; the IDs refer to the exercise definitions):
 *
 * <pre>
 * &lt;training num="1"&gt;
 *   &lt;exercise id="squat"/&gt;
 *   &lt;exercise id="plank"/&gt;
 * &lt;/training&gt;
 * </pre>
 *
 * The handler reads attributes only, because the program handler does not pass text to it.
 */
public class BionicExerciseTraining {
	private int num;
	private List<Exercise> exercises = new ArrayList<>();

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public List<Exercise> getExercises() {
		return exercises;
	}

	public void setExercises(List<Exercise> exercises) {
		this.exercises = exercises;
	}

	public static class Exercise {
		private String id;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	public static class XMLHandler
			extends AbstractSimpleSAXHandler<BionicExerciseTraining> {
		private BionicExerciseTraining result = new BionicExerciseTraining();
		private int rootLevel = -1;

		@Override
		public void startElement(String localName, Attributes attr,
				List<String> path) throws ParseException {
			if (rootLevel == -1) {
				rootLevel = path.size();
			}
			if (path.size() == rootLevel) {
				if (!localName.equals("training")) {
					throw new ParseException("Expected element \"training\", " +
							"found: " + localName);
				}
				result.num = readIntAttribute(attr, "num");
			} else if (path.size() == rootLevel+1) {
				if (!localName.equals("exercise")) {
					throw new ParseException("Expected element \"exercise\", " +
							"found: " + localName);
				}
				Exercise exercise = new Exercise();
				exercise.id = readAttribute(attr, "id", 1, null);
				result.exercises.add(exercise);
			} else {
				throw new ParseException("Unexpected element: " + localName);
			}
		}

		@Override
		public void characters(String chars, List<String> path)
				throws ParseException {
		}

		@Override
		public void endElement(String localName, List<String> path)
				throws ParseException {
		}

		@Override
		public BionicExerciseTraining getObject() {
			return result;
		}
	}
}
