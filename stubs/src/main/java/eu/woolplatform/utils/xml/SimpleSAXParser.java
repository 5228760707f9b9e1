/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * SAX parser that passes events with the element path to a SimpleSAXHandler. */
package eu.woolplatform.utils.xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import eu.woolplatform.utils.exception.ParseException;

/**
 * Parses an XML document and passes the SAX events to a {@link SimpleSAXHandler}, with local
 * element names and the element path.
 */
public class SimpleSAXParser<T> {
	private SimpleSAXHandler<T> handler;

	public SimpleSAXParser(SimpleSAXHandler<T> handler) {
		this.handler = handler;
	}

	/**
	 * Parses the document and returns the object from the handler.
	 *
	 * @throws ParseException if the XML document is invalid or the handler reports an error
	 * @throws IOException if a read error occurs
	 */
	public T parse(InputSource source) throws ParseException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		SaxHandler saxHandler = new SaxHandler();
		try {
			factory.newSAXParser().parse(source, saxHandler);
		} catch (ParserConfigurationException ex) {
			throw new RuntimeException("Can't create SAX parser: " +
					ex.getMessage(), ex);
		} catch (SAXException ex) {
			if (ex.getException() instanceof ParseException) {
				ParseException cause = (ParseException)ex.getException();
				throw new ParseException(cause.getMessage() +
						saxHandler.getPosition(), cause);
			}
			if (ex.getException() instanceof IOException)
				throw (IOException)ex.getException();
			String position = "";
			if (ex instanceof SAXParseException) {
				SAXParseException parseEx = (SAXParseException)ex;
				position = " (line " + parseEx.getLineNumber() + ", column " +
						parseEx.getColumnNumber() + ")";
			}
			throw new ParseException("Invalid XML document: " +
					ex.getMessage() + position, ex);
		}
		return handler.getObject();
	}

	private class SaxHandler extends DefaultHandler {
		private List<String> path = new ArrayList<>();
		private Locator locator = null;

		@Override
		public void setDocumentLocator(Locator locator) {
			this.locator = locator;
		}

		private String getPosition() {
			if (locator == null)
				return "";
			return " (line " + locator.getLineNumber() + ", column " +
					locator.getColumnNumber() + ")";
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			String name = getName(localName, qName);
			try {
				handler.startElement(name, attributes,
						Collections.unmodifiableList(new ArrayList<>(path)));
			} catch (ParseException ex) {
				throw new SAXException(ex);
			}
			path.add(name);
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			path.remove(path.size() - 1);
			try {
				handler.endElement(getName(localName, qName),
						Collections.unmodifiableList(new ArrayList<>(path)));
			} catch (ParseException ex) {
				throw new SAXException(ex);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			try {
				handler.characters(new String(ch, start, length),
						Collections.unmodifiableList(new ArrayList<>(path)));
			} catch (ParseException ex) {
				throw new SAXException(ex);
			}
		}

		private String getName(String localName, String qName) {
			if (localName != null && !localName.isEmpty())
				return localName;
			int sep = qName.indexOf(':');
			return sep == -1 ? qName : qName.substring(sep + 1);
		}
	}
}
