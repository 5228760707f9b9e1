/*
 * Describes one exercise from the exercise list (id, title, video, thumbnail, duration and
 * description sections) and parses the whole list from XML. The XMLHandler walks the exercises,
 * exercise and property elements by depth, writing the text of title, video, thumbnail and
 * duration straight into the exercise being built. Each section subtree is handed to a fresh
 * BionicExerciseDescriptionSection.XMLHandler until that section closes. When an exercise element
 * ends it is validated and appended to the result, so the list keeps document order and holds only
 * complete exercises.
 */
package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * This object represents an exercise as defined in the list of all exercises.
 */
public class BionicExerciseDefinition {
	private String id;
	private String title = null;
	private String video = null;
	private String thumbnail = null;
	/**
	 * Zero means not set; the handler rejects an exercise whose duration is still 0 when it ends,
	 * so an explicit duration of 0 is rejected as well.
	 */
	private int duration = 0;
	private List<BionicExerciseDescriptionSection> sections = new ArrayList<>();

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

	public String getVideo() {
		return video;
	}
	
	public void setVideo(String video) {
		this.video = video;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public List<BionicExerciseDescriptionSection> getSections() {
		return sections;
	}

	public void setSections(
			List<BionicExerciseDescriptionSection> sections) {
		this.sections = sections;
	}

	/**
	 * Returns the first section of type EXECUTION, or null if there is none; later sections of the
	 * same type are not returned.
	 */
	public BionicExerciseDescriptionSection getExecution() {
		for (BionicExerciseDescriptionSection descr : sections) {
			if (descr.getType() == BionicExerciseDescriptionSection.Type.EXECUTION) {
				return descr;
			}
		}
		return null;
	}

	/**
	 * Same lookup for REPETITIONS; an exercise may lack one, since only the execution section is
	 * checked when parsing.
	 */
	public BionicExerciseDescriptionSection getRepetitions() {
		for (BionicExerciseDescriptionSection descr : sections) {
			if (descr.getType() == BionicExerciseDescriptionSection.Type.REPETITIONS) {
				return descr;
			}
		}
		return null;
	}

	public static class XMLHandler extends
			AbstractSimpleSAXHandler<List<BionicExerciseDefinition>> {
		private List<BionicExerciseDefinition> result = new ArrayList<>();
		/**
		 * Exercise under construction between the start and end of an exercise element; null
		 * outside one.
		 */
		private BionicExerciseDefinition currentExercise = null;
		/**
		 * Non-null only while inside a section element; while set, start, text and end events are
		 * routed to it.
		 */
		private BionicExerciseDescriptionSection.XMLHandler descrDelegate = null;
		/**
		 * Allowed child elements of an exercise; any other element at depth 2 is a parse error.
		 */
		private List<String> propertyElements = Arrays.asList("title", "video",
				"thumbnail", "duration", "section");

		@Override
		public void startElement(String localName, Attributes attr,
				List<String> path) throws ParseException {
			// On start events the path holds only the enclosing elements, so the root has an empty
			// path and an exercise's properties sit at depth 2.
			if (path.size() == 0) {
				if (!localName.equals("exercises")) {
					throw new ParseException("Expected element \"exercises\", "
							+ "found: " + localName);
				}
			} else if (path.size() == 1) {
				if (!localName.equals("exercise")) {
					throw new ParseException("Expected element \"exercise\", "
							+ "found: " + localName);
				}
				startExercise(attr);
			} else if (path.size() == 2) {
				if (!propertyElements.contains(localName)) {
					throw new ParseException("Unexpected element: " + localName);
				}
				if (localName.equals("section")) {
					// The delegate receives the section start event itself, so it records depth 2
					// as its root level.
					descrDelegate = new BionicExerciseDescriptionSection.XMLHandler();
					descrDelegate.startElement(localName, attr, path);
				}
			} else {
				if (descrDelegate == null) {
					throw new ParseException("Unexpected element: " + localName);
				}
				descrDelegate.startElement(localName, attr, path);
			}
		}

		@Override
		public void characters(String chars, List<String> path)
				throws ParseException {
			if (descrDelegate != null) {
				descrDelegate.characters(chars, path);
			} else if (path.size() == 3) {
				// On text events the path includes the element holding the text, so at depth 3
				// index 2 is the property name, as in exercises, exercise, title.
				String localName = path.get(2);
				switch (localName) {
					case "title":
						currentExercise.setTitle(chars.trim());
						break;
					case "video":
						currentExercise.setVideo(chars.trim());
						break;
					case "thumbnail":
						currentExercise.setThumbnail(chars.trim());
						break;
					case "duration":
						// Text is trimmed first, so " 30 " gives 30, while "thirty" becomes a
						// ParseException.
						try {
							currentExercise.setDuration(Integer.parseInt(chars.trim()));
						} catch (NumberFormatException e) {
							throw new ParseException("Invalid duration: " +
									chars.trim());
						}
						break;
				}
			}
		}

		@Override
		public void endElement(String localName, List<String> path)
				throws ParseException {
			if (path.size() == 1) {
				// On end events the path again excludes the closing element, so depth 1 is the end
				// of an exercise.
				finishCurrentExercise();
			} else if (path.size() == 2 && localName.equals("section")) {
				// The section end must reach the delegate before its object is taken; clearing the
				// delegate afterwards also keeps the forwarding below from sending the same end
				// event a second time.
				descrDelegate.endElement(localName, path);
				currentExercise.sections.add(descrDelegate.getObject());
				descrDelegate = null;
			}
			// Ends of content items inside an open section are forwarded here.
			if (descrDelegate != null) {
				descrDelegate.endElement(localName, path);
			}
		}

		@Override
		public List<BionicExerciseDefinition> getObject() {
			return result;
		}

		private void startExercise(Attributes attr)
				throws ParseException {
			String id = readAttribute(attr, "id", 1, null);
			currentExercise = new BionicExerciseDefinition();
			currentExercise.setId(id);
		}

		/**
		 * Checks run in a fixed order and the first missing field is reported with the exercise
		 * id; an empty string counts as missing.
		 */
		private void finishCurrentExercise() throws ParseException {
			if (currentExercise.getTitle() == null ||
					currentExercise.getTitle().isEmpty()) {
				throw new ParseException("Title not specified in " +
						"exercise \"" + currentExercise.getId() + "\"");
			}
			if (currentExercise.getVideo() == null ||
					currentExercise.getVideo().isEmpty()) {
				throw new ParseException("Video not specified in " +
						"exercise \"" + currentExercise.getId() + "\"");
			}
			if (currentExercise.getThumbnail() == null ||
					currentExercise.getThumbnail().isEmpty()) {
				throw new ParseException("Thumbnail not specified in " +
						"exercise \"" + currentExercise.getId() + "\"");
			}
			if (currentExercise.getDuration() == 0) {
				throw new ParseException("Duration not specified in " +
						"exercise \"" + currentExercise.getId() + "\"");
			}
			if (currentExercise.getExecution() == null) {
				throw new ParseException("No execution steps specified in " +
						"exercise \"" + currentExercise.getId() + "\"");
			}
			// Only exercises that pass every check reach the result, and clearing the current
			// exercise closes its scope.
			result.add(currentExercise);
			currentExercise = null;
		}
	}
}
