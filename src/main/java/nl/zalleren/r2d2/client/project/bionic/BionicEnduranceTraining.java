/*
 * Holds one week's endurance training, a week number plus a list of fitness levels each paired
 * with a number of minutes, and parses it from XML. The nested XMLHandler expects a training
 * element with a num attribute whose direct children are endurance elements, each carrying level
 * and minutes attributes. Every endurance element becomes a Level appended to the result in
 * document order, and any element nested deeper is rejected.
 */
package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Endurance training of a week in the Bionic exercise program. It defines the
 * number of minutes for each fitness level.
 */
public class BionicEnduranceTraining {
	private int num;
	private List<Level> levels = new ArrayList<>();
	
	public int getNum() {
		return num;
	}
	
	public void setNum(int num) {
		this.num = num;
	}
	
	public List<Level> getLevels() {
		return levels;
	}
	
	public void setLevels(List<Level> levels) {
		this.levels = levels;
	}
	
	public static class Level {
		private BionicFitnessLevel level;
		private int minutes;
		
		public BionicFitnessLevel getLevel() {
			return level;
		}
		
		public void setLevel(BionicFitnessLevel level) {
			this.level = level;
		}
		
		public int getMinutes() {
			return minutes;
		}
		
		public void setMinutes(int minutes) {
			this.minutes = minutes;
		}
	}
	
	public static class XMLHandler
			extends AbstractSimpleSAXHandler<BionicEnduranceTraining> {
		private BionicEnduranceTraining result = new BionicEnduranceTraining();
		/**
		 * Depth of the training element, fixed on the first startElement call so the handler works
		 * both on a whole document and when fed events by an enclosing parser at a deeper level;
		 * -1 means no element seen yet.
		 */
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
				startTraining(attr);
			} else if (path.size() == rootLevel+1) {
				if (!localName.equals("endurance")) {
					throw new ParseException("Expected element \"endurance\", " +
							"found: " + localName);
				}
				startEndurance(attr);
			} else {
				// Elements nested inside an endurance element are not allowed.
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
		public BionicEnduranceTraining getObject() {
			return result;
		}
		
		private void startTraining(Attributes attr) throws ParseException {
			result.num = readIntAttribute(attr, "num");
		}
		
		/**
		 * The level attribute is read as a BionicFitnessLevel constant; two endurance elements
		 * with the same level are kept as separate entries.
		 */
		private void startEndurance(Attributes attr) throws ParseException {
			Level level = new Level();
			level.level = readEnumAttribute(BionicFitnessLevel.class, attr,
					"level");
			level.minutes = readIntAttribute(attr, "minutes");
			result.levels.add(level);
		}
	}
}
