/* Replacement for the outside library eu.woolplatform.wool (not served by any registry):
 * source of dialogue files. */
package eu.woolplatform.wool.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

/**
 * Lists and opens the dialogue files (.wool) and translation files (.json).
 */
public interface WoolFileLoader {
	List<WoolFileDescription> listWoolFiles() throws IOException;

	/**
	 * Opens a file as UTF-8 text. The caller closes the reader.
	 */
	Reader openFile(WoolFileDescription file) throws IOException;
}
