/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * XML helpers. */
package eu.woolplatform.utils.xml;

public class XMLWriter {

	/**
	 * Escapes the characters &amp; &lt; &gt; &quot; and &apos;, so the string can be written as
	 * element text or attribute value.
	 */
	public static String escapeString(String s) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				result.append("&amp;");
				break;
			case '<':
				result.append("&lt;");
				break;
			case '>':
				result.append("&gt;");
				break;
			case '"':
				result.append("&quot;");
				break;
			case '\'':
				result.append("&apos;");
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}
