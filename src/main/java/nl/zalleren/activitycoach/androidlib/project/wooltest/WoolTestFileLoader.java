/*
 * Serves WOOL file contents held in memory to the WOOL parser. The constructor keys each
 * WoolTestFile by a folder and filename split from its path, listWoolFiles returns those keys in
 * insertion order, and openFile returns a reader over the stored text.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import eu.woolplatform.wool.parser.WoolFileDescription;
import eu.woolplatform.wool.parser.WoolFileLoader;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.wool.WoolTestFile;

/**
 * A {@link WoolFileLoader} implementation used for reading WOOL files from the
 * database.
 *
 */
public class WoolTestFileLoader implements WoolFileLoader {
	private Map<WoolFileDescription,WoolTestFile> files = new LinkedHashMap<>();

	/**
	 * Constructs a new WOOL file loader.
	 * 
	 * @param files the list of WOOL files
	 */
	public WoolTestFileLoader(List<WoolTestFile> files) {
		for (WoolTestFile woolfile : files) {
			WoolFileDescription description =
					createWoolFileDescription(woolfile);
			if (description != null) {
				this.files.put(description, woolfile);
			}
		}
	}

	private WoolFileDescription createWoolFileDescription(WoolTestFile file) {
		// Splits at the first slash only, so "intro/start.wool" gives folder "intro" and file
		// "start.wool", and "a/b/c" gives "a" and "b/c"; a path with no slash yields null, and the
		// constructor drops that file.
		String[] pathParts = file.getPath().split("/", 2);
		if (pathParts.length != 2) return null;
		String folder = pathParts[0];
		String filename = pathParts[1];
		return new WoolFileDescription(folder, filename);
	}

	@Override
	public List<WoolFileDescription> listWoolFiles() {
		return new ArrayList<>(files.keySet());
	}

	@Override
	public Reader openFile(WoolFileDescription file) throws IOException {
		WoolTestFile woolfile = files.get(file);
		if (woolfile == null) {
			throw new IOException("WOOL file not found: " + file);
		}
		return new StringReader(woolfile.getContents());
	}
}
