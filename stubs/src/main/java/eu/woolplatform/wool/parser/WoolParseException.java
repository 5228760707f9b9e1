/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * a syntax error in a dialogue or translation file. */
package eu.woolplatform.wool.parser;

import eu.woolplatform.utils.exception.ParseException;

/**
 * A syntax error in a dialogue or translation file. The message reads
 * "file, line N: error".
 */
public class WoolParseException extends ParseException {
	private static final long serialVersionUID = 1L;

	private final String file;
	private final int line;
	private final String error;

	/**
	 * @param file the file (e.g. "en/coaching/intro.wool")
	 * @param line the line number (from 1), or 0 if not known
	 * @param error the error message
	 */
	public WoolParseException(String file, int line, String error) {
		super(file + (line > 0 ? ", line " + line : "") + ": " + error);
		this.file = file;
		this.line = line;
		this.error = error;
	}

	public String getFile() {
		return file;
	}

	public int getLine() {
		return line;
	}

	public String getError() {
		return error;
	}
}
