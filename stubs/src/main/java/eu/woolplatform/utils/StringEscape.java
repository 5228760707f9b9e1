/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * resolves backslash escapes. */
package eu.woolplatform.utils;

import eu.woolplatform.utils.exception.ParseException;

public class StringEscape {

	/**
	 * Resolves backslash escapes: backslash followed by n, r or t gives a newline, carriage
	 * return or tab; backslash, u and four hex digits gives that character; a backslash before
	 * any other character gives that character (so a backslash, quote or apostrophe can be
	 * escaped).
	 *
	 * @throws ParseException if the string ends in a single backslash or has an invalid unicode
	 * escape
	 */
	public static String resolveEscapes(String s) throws ParseException {
		StringBuilder result = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i++);
			if (c != '\\') {
				result.append(c);
				continue;
			}
			if (i >= s.length())
				throw new ParseException("Unexpected end of string after \\");
			c = s.charAt(i++);
			switch (c) {
			case 'n':
				result.append('\n');
				break;
			case 'r':
				result.append('\r');
				break;
			case 't':
				result.append('\t');
				break;
			case 'u':
				if (i + 4 > s.length()) {
					throw new ParseException("Invalid unicode escape at index " +
							(i - 2));
				}
				try {
					result.append((char)Integer.parseInt(
							s.substring(i, i + 4), 16));
				} catch (NumberFormatException ex) {
					throw new ParseException("Invalid unicode escape at index " +
							(i - 2));
				}
				i += 4;
				break;
			default:
				result.append(c);
			}
		}
		return result.toString();
	}
}
