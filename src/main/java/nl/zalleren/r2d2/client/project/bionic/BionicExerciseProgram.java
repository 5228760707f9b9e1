/*
 * Models a program of weeks, each holding up to two exercise trainings and one endurance training,
 * and parses it from an exercise_program element. The XMLHandler checks the program, week and
 * training levels itself and, for each training element, creates a delegate handler chosen by the
 * training's num attribute and forwards start and end events to it. When the training element
 * closes, the delegate's result is stored in the current week and the delegate is dropped, so each
 * delegate lives only for its own training element.
 */
package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * The program of a user is split into several weeks. A week can have two
 * exercise trainings and one endurance training.
 *
 * This class represents the complete week program at once.
 */
public class BionicExerciseProgram {
	private List<Week> weeks = new ArrayList<>();
	
	public List<Week> getWeeks() {
		return weeks;
	}
	
	public void setWeeks(List<Week> weeks) {
		this.weeks = weeks;
	}
	
	public static class Week {
		private int num;
		/**
		 * Filled from an exercise training whose parsed number is 1; training2 takes any other
		 * exercise training.
		 */
		private BionicExerciseTraining training1;
		private BionicExerciseTraining training2;
		/**
		 * Endurance training, parsed from a training element with num 3.
		 */
		private BionicEnduranceTraining training3;

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public BionicExerciseTraining getTraining1() {
			return training1;
		}

		public void setTraining1(BionicExerciseTraining training1) {
			this.training1 = training1;
		}

		public BionicExerciseTraining getTraining2() {
			return training2;
		}

		public void setTraining2(BionicExerciseTraining training2) {
			this.training2 = training2;
		}

		public BionicEnduranceTraining getTraining3() {
			return training3;
		}

		public void setTraining3(BionicEnduranceTraining training3) {
			this.training3 = training3;
		}
	}
	
	public static class XMLHandler
			extends AbstractSimpleSAXHandler<BionicExerciseProgram> {
		private BionicExerciseProgram result = new BionicExerciseProgram();
		private Week currWeek = null;
		private BionicExerciseTraining.XMLHandler exercDelegate = null;
		private BionicEnduranceTraining.XMLHandler enduranceDelegate = null;
		/**
		 * Depth of the exercise_program element, taken from the first start event so the handler
		 * also works when nested.
		 */
		private int rootLevel = -1;
		
		@Override
		public void startElement(String localName, Attributes attr,
				List<String> path) throws ParseException {
			if (rootLevel == -1) {
				rootLevel = path.size();
			}
			if (path.size() == rootLevel) {
				if (!localName.equals("exercise_program")) {
					throw new ParseException("Expected element " +
							"\"exercise_program\", found: " + localName);
				}
			} else if (path.size() == rootLevel+1) {
				if (!localName.equals("week")) {
					throw new ParseException("Expected element " +
							"\"week\", found: " + localName);
				}
				startWeek(attr);
			} else if (path.size() == rootLevel+2) {
				if (!localName.equals("training")) {
					throw new ParseException("Expected element " +
							"\"training\", found: " + localName);
				}
				// startTraining runs before the forwarding below, so the new delegate receives the
				// training element's own start event and takes its depth as root level.
				startTraining(attr);
			}
			if (exercDelegate != null) {
				exercDelegate.startElement(localName, attr, path);
			}
			if (enduranceDelegate != null) {
				enduranceDelegate.startElement(localName, attr, path);
			}
		}
		
		/**
		 * Text events are neither used nor forwarded, so text anywhere in the program is ignored.
		 */
		@Override
		public void characters(String chars, List<String> path)
				throws ParseException {
		}
		
		@Override
		public void endElement(String localName, List<String> path)
				throws ParseException {
			// Delegates see the end event first, including the end of their own training element,
			// before their result is collected below.
			if (exercDelegate != null) {
				exercDelegate.endElement(localName, path);
			}
			if (enduranceDelegate != null) {
				enduranceDelegate.endElement(localName, path);
			}
			if (path.size() == rootLevel+2) {
				if (exercDelegate != null) {
					BionicExerciseTraining training = exercDelegate.getObject();
					// The slot comes from the parsed training's own number, not from the num
					// attribute that chose the handler; number 1 fills training1 and any other
					// number fills training2.
					if (training.getNum() == 1) {
						currWeek.training1 = training;
					} else {
						currWeek.training2 = training;
					}
					exercDelegate = null;
				} else {
					// Reached when no exercise delegate is active, meaning a num 3 training has
					// just closed.
					currWeek.training3 = enduranceDelegate.getObject();
					enduranceDelegate = null;
				}
			} else if (path.size() == rootLevel+1) {
				// Closing a week ends its scope; the week was already added to the result when it
				// started.
				currWeek = null;
			}
		}
		
		@Override
		public BionicExerciseProgram getObject() {
			return result;
		}
		
		private void startWeek(Attributes attr) throws ParseException {
			currWeek = new Week();
			result.weeks.add(currWeek);
			currWeek.num = readIntAttribute(attr, "num");
		}
		
		/**
		 * Trainings 1 and 2 are exercise trainings, training 3 is the
		 * endurance training.
		 */
		private void startTraining(Attributes attr) throws ParseException {
			// The number picks the handler type; for example num="4" throws here before any
			// delegate exists.
			int num = readIntAttribute(attr, "num");
			switch (num) {
				case 1:
				case 2:
					exercDelegate = new BionicExerciseTraining.XMLHandler();
					break;
				case 3:
					enduranceDelegate = new BionicEnduranceTraining.XMLHandler();
					break;
				default:
					throw new ParseException("Invalid value of attribute " +
							"\"num\": " + num);
			}
		}
	}
}
