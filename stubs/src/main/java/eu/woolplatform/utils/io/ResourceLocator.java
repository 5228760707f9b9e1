/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * locates resources such as assets by name. */
package eu.woolplatform.utils.io;

import java.io.IOException;
import java.io.InputStream;

public interface ResourceLocator {

	/**
	 * Returns whether the resource with the specified path exists.
	 */
	boolean resourceExists(String path);

	/**
	 * Opens the resource with the specified path.
	 *
	 * @throws IOException if the resource does not exist or can't be opened
	 */
	InputStream openResource(String path) throws IOException;
}
