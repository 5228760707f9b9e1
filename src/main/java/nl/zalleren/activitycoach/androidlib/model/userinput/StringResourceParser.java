package nl.zalleren.activitycoach.androidlib.model.userinput;

import eu.woolplatform.utils.StringEscape;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.xml.AbstractSimpleSAXHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Parses a string resource file and returns it as a map of string IDs to string
 * values. The following example shows the format of a string resource file:
 *
 * <pre>
 *     <strings>
 *         <!-- HTML content must be inside an "html" element -->
 *         <string name="string1">
 *             <html><body>This is <b>a </b>string</body></html>
 *         </string>
 *         <string name="string2">Hello!</string>
 *     </strings>
 * </pre>
 */
public class StringResourceParser extends
		AbstractSimpleSAXHandler<Map<String,String>> {
	private Map<String,String> stringMap = new LinkedHashMap<>();
	private int rootLevel = -1;
	private String stringId = null;
	private StringBuilder stringValue = new StringBuilder();
	private XHTMLHandler htmlDelegate = null;

	@Override
	public void startElement(String qName, Attributes attributes,
			List<String> path) throws ParseException {
		// The first element seen fixes the root depth, so this handler also works when it is
		// started below the document root. Depth rootLevel is "strings", +1 a "string", +2 the
		// "html" element.
		if (rootLevel == -1) rootLevel = path.size();
		if (path.size() == rootLevel) {
			startStrings(qName);
		} else if (path.size() == rootLevel+1) {
			startString(qName, attributes);
		} else if (path.size() == rootLevel+2) {
			startHtml(qName, attributes, path);
		} else {
			// Anything nested inside "html" is passed to the HTML delegate, which startHtml
			// created at the level above.
			htmlDelegate.startElement(qName, attributes, path);
		}
	}

	private void startStrings(String qName) throws ParseException {
		if (!qName.equals("strings")) {
			throw new ParseException("Expected element \"strings\", found: " +
					qName);
		}
	}

	private void startString(String qName, Attributes attributes)
			throws ParseException {
		if (!qName.equals("string")) {
			throw new ParseException("Expected element \"string\", found: " +
					qName);
		}
		// A missing name attribute gives a null ID, which the map takes like any other key, so a
		// second unnamed string counts as a duplicate.
		stringId = attributes.getValue("name");
		stringValue = new StringBuilder();
		if (stringMap.containsKey(stringId)) {
			throw new ParseException("Found duplicate string ID: " + stringId);
		}
	}

	private void startHtml(String qName, Attributes attributes,
			List<String> path) throws ParseException {
		// Each string may contain only one element, which must be "html".
		if (htmlDelegate != null) {
			throw new ParseException("Unexpected element after \"html\": " +
					qName);
		}
		// Only whitespace may come before the "html" element. Other text combined with HTML markup
		// is rejected.
		if (stringValue.toString().trim().length() > 0) {
			throw new ParseException("Unexpected element \"" + qName + "\" within " +
					"string value: String value with HTML elements must be " +
					"inside <html> element");
		}
		if (!qName.equals("html")) {
			throw new ParseException("Expected element \"html\", found: " +
					qName);
		}
		htmlDelegate = new XHTMLHandler();
		htmlDelegate.startElement(qName, attributes, path);
		// From here the value comes from the delegate and stringValue is no longer used.
		stringValue = null;
	}

	@Override
	public void endElement(String qName, List<String> path)
			throws ParseException {
		// The end of a "string" stores its value. The map keeps file order.
		if (path.size() == rootLevel+1) {
			if (htmlDelegate != null) {
				stringMap.put(stringId, htmlDelegate.getObject());
			} else {
				stringMap.put(stringId, parseStringValue(stringValue.toString()));
			}
			stringId = null;
			stringValue = null;
			htmlDelegate = null;
		} else {
			// The end of an element inside "html" is forwarded. The end of the root is ignored.
			if (htmlDelegate != null) htmlDelegate.endElement(qName, path);
		}
	}

	@Override
	public void characters(String s, List<String> path) throws ParseException {
		// Text nested inside the HTML goes to the delegate. Text directly inside "string" is
		// collected as a plain value.
		if (path.size() > rootLevel+2) {
			htmlDelegate.characters(s, path);
		} else if (path.size() == rootLevel+2) {
			if (htmlDelegate == null) {
				stringValue.append(s);
			} else if (s.trim().length() > 0) {
				throw new ParseException("Found characters after \"html\" " +
						"element inside \"string\" element");
			}
		}
	}

	/**
	 * Resolves escapes and replaces newlines with the system line separator from
	 * a string value and returns the result.
	 *
	 * @param str the string value to resolve
	 * @return the resolved string value
	 * @throws ParseException if a parse error occurs while resolving escapes
	 */
	public static String parseStringValue(String str) throws ParseException {
		str = StringEscape.resolveEscapes(str);
		// Escapes are resolved first, so line breaks they produce are normalized too. For example,
		// "a\r\nb" and "a\nb" both become "a", the line separator, then "b".
		return str.replaceAll("\r\n|\r|\n", System.getProperty("line.separator"));
	}

	@Override
	public Map<String,String> getObject() {
		return stringMap;
	}

}
