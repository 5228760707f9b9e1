/*
 * Holds one titled section of an exercise description, with its kind and its lines of content, and
 * parses it from a section element. The XMLHandler reads the type and title attributes from the
 * section element, accepts only content_item children, and appends the text found inside each
 * content item to the content list. It records its root depth on the first event, so it works when
 * fed events by an enclosing parser at any depth.
 */
package nl.zalleren.r2d2.client.project.bionic;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * A section in the description of an exercise, such as the instructions for
 * executing the exercise or the instructions for repetitions.
 */
public class BionicExerciseDescriptionSection {
	/**
	 * Kinds of sections; a section element without a type attribute maps to OTHER.
	 */
	public enum Type {
		EXECUTION,
		REPETITIONS,
		OTHER
	}

	private String title;
	private Type type;
	private List<String> content = new ArrayList<>();

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public void addContentItem(String item) {
		content.add(item);
	}

	public static class XMLHandler
			extends AbstractSimpleSAXHandler<BionicExerciseDescriptionSection> {
		private BionicExerciseDescriptionSection result =
				new BionicExerciseDescriptionSection();
		private int rootLevel = -1;

		@Override
		public void startElement(String localName, Attributes attr,
				List<String> path) throws ParseException {
			if (rootLevel == -1) {
				rootLevel = path.size();
			}
			if (path.size() == rootLevel) {
				if (!localName.equals("section")) {
					throw new ParseException("Expected element \"section\", " +
							"found: " + localName);
				}
				startSection(attr);
			} else if (path.size() == rootLevel+1) {
				if (!localName.equals("content_item")) {
					throw new ParseException("Expected element " +
							"\"content_item\", found: " + localName);
				}
			} else {
				throw new ParseException("Unexpected element: " + localName);
			}
		}

		@Override
		public void characters(String chars, List<String> path)
				throws ParseException {
			// Depth rootLevel+2 on a text event means text inside a content_item; whitespace
			// between items arrives at rootLevel+1 and is skipped. Text is stored untrimmed, one
			// entry per characters call.
			if (path.size() == rootLevel+2) {
				result.content.add(chars);
			}
		}

		@Override
		public BionicExerciseDescriptionSection getObject() {
			return result;
		}

		@Override
		public void endElement(String localName, List<String> path)
				throws ParseException {
		}

		private void startSection(Attributes attr) throws ParseException {
			String type = attr.getValue("type");
			if (type == null) {
				result.type = Type.OTHER;
			} else {
				try {
					// The attribute is upper-cased before matching, so "repetitions" becomes
					// REPETITIONS, while an unknown name such as "intro" raises a ParseException.
					result.type = Type.valueOf(type.toUpperCase());
				} catch (IllegalArgumentException e) {
					throw new ParseException("Invalid value of attribute " +
							"\"type\": " + type);
				}
			}
			result.title = readAttribute(attr, "title");
		}
	}
}
