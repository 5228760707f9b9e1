package nl.zalleren.activitycoach.androidlib.model.userinput;

import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;
import eu.woolplatform.utils.xml.XMLWriter;

import java.util.List;

import org.xml.sax.Attributes;

/**
 * A SAX object handler which keeps track of all XML elements with their
 * attributes, and saves them as an XHTML string. Whitespace in character data
 * is collapsed to single spaces.
 * <p>
 * <b>Caution:</b> This handler does not handle the start/end of the document.
 * It must be used as a delegate for a sub-level element, for example:
 * <pre>
 *     &lt;string&gt;
 *         &lt;html&gt;&lt;body&gt;&lt;p&gt;Hello&lt;/p&gt;&lt;/body&gt;&lt;/html&gt;
 *     &lt;/string&gt;
 * </pre>
 */
public class XHTMLHandler extends AbstractSimpleSAXHandler<String> {
	/**
	 * Markup is collected in document order. No XML declaration or enclosing element is added.
	 */
	private StringBuilder stringContent = new StringBuilder();

	@Override
	public void startElement(String qName, Attributes attributes,
			List<String> path) throws ParseException {
		stringContent.append("<");
		stringContent.append(qName);
		// Attribute values are escaped, so quotes or ampersands in them cannot break the quoted
		// output.
		for (int i = 0; i < attributes.getLength(); i++) {
			String localName = attributes.getLocalName(i);
			String value = attributes.getValue(i);
			stringContent.append(" ");
			stringContent.append(localName);
			stringContent.append("=\"");
			stringContent.append(XMLWriter.escapeString(value));
			stringContent.append("\"");
		}
		stringContent.append(">");
	}

	@Override
	public void endElement(String qName, List<String> path)
			throws ParseException {
		// An explicit end tag is always written, so an empty element comes out as a start/end
		// pair, e.g. "<br></br>".
		stringContent.append("</");
		stringContent.append(qName);
		stringContent.append(">");
	}

	@Override
	public void characters(String s, List<String> path) throws ParseException {
		// Every run of whitespace, newlines included, becomes one space. For example, "a \n  b"
		// becomes "a b". Leading and trailing spaces are kept.
		s = s.replaceAll("\\s+", " ");
		stringContent.append(XMLWriter.escapeString(s));
	}

	@Override
	public String getObject() {
		return stringContent.toString();
	}

}
