/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * handler of SAX events from SimpleSAXParser. */
package eu.woolplatform.utils.xml;

import org.xml.sax.Attributes;

import java.util.List;

import eu.woolplatform.utils.exception.ParseException;

/**
 * Handler of SAX events from {@link SimpleSAXParser}. Element names are local names. The path
 * lists the names of the parent elements, from the root: in startElement() and endElement() it
 * contains only the ancestors of the element (it is empty for the root element), in characters()
 * it also contains the current element. Text may arrive in several chunks.
 */
public interface SimpleSAXHandler<T> {
	void startElement(String name, Attributes atts, List<String> parents)
			throws ParseException;

	void endElement(String name, List<String> parents) throws ParseException;

	void characters(String text, List<String> parents) throws ParseException;

	/**
	 * Returns the object that was built from the XML document.
	 */
	T getObject();
}
