/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * file helpers. */
package eu.woolplatform.utils.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	/**
	 * Reads the whole stream as a UTF-8 string. The stream is not closed.
	 */
	public static String readFileString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Deletes the contents of a directory, but not the directory itself.
	 *
	 * @throws IOException if a file or directory can't be deleted
	 */
	public static void clearDirectory(File dir) throws IOException {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			deleteTree(child);
		}
	}

	/**
	 * Deletes a file, or a directory with all its contents. If the file does not exist, this
	 * method has no effect.
	 *
	 * @throws IOException if a file or directory can't be deleted
	 */
	public static void deleteTree(File file) throws IOException {
		if (file.isDirectory())
			clearDirectory(file);
		if (!file.delete() && file.exists()) {
			throw new IOException("Can't delete " + file.getAbsolutePath());
		}
	}
}
