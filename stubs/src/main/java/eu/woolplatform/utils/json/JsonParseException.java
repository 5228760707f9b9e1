/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * error in JSON code read by JsonObjectStreamReader. */
package eu.woolplatform.utils.json;

import eu.woolplatform.utils.exception.ParseException;

public class JsonParseException extends ParseException {
	private static final long serialVersionUID = 1L;

	private int line;
	private int linePos;

	/**
	 * @param message the error message
	 * @param line the line number (starting at 1)
	 * @param linePos the character position in the line (starting at 1)
	 */
	public JsonParseException(String message, int line, int linePos) {
		super(message + " (line " + line + ", pos " + linePos + ")");
		this.line = line;
		this.linePos = linePos;
	}

	/**
	 * Creates an exception with a new message for an earlier exception. It keeps the position of
	 * the cause.
	 */
	public JsonParseException(String message, JsonParseException cause) {
		super(message, cause);
		this.line = cause.line;
		this.linePos = cause.linePos;
	}

	public int getLine() {
		return line;
	}

	public int getLinePos() {
		return linePos;
	}
}
