/*
 * Walks the app's data directory (the parent of getFilesDir) and logs byte sizes at debug level.
 * getItem builds a tree of Items from disk, adding each file's length into every directory above
 * it. The run methods then log the whole tree, only the root total, or the root plus its "files"
 * and "databases" subtrees. Each run rebuilds the tree from disk.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;

import eu.woolplatform.utils.AppComponents;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;

public class StorageSpaceLogger {
	private static final String LOGTAG = "StorageSpaceLogger";

	private Context context;
	private Logger logger;

	public StorageSpaceLogger(Context context) {
		this.context = context;
		logger = AppComponents.getLogger(LOGTAG);
	}

	public void runComplete() {
		File parentFolder = context.getFilesDir().getParentFile();
		Item item = getItem(parentFolder);
		logItem(item, 0);
	}

	public void runRootSize() {
		File parentFolder = context.getFilesDir().getParentFile();
		Item item = getItem(parentFolder);
		logger.debug("Directory: " + item.file.getAbsolutePath() + ": " +
				item.size + " bytes");
	}

	public void runFilesDatabases() {
		File parentFolder = context.getFilesDir().getParentFile();
		Item item = getItem(parentFolder);
		logger.debug("Directory: " + item.file.getAbsolutePath() + ": " +
				item.size + " bytes");
		// Only direct child directories with exactly these names are logged in full. Other
		// children are counted only in the root total.
		List<String> includeNames = Arrays.asList("files", "databases");
		for (Item child : item.children) {
			if (child.file.isDirectory()) {
				if (includeNames.contains(child.file.getName())) {
					logItem(child, 1);
				}
			}
		}
	}

	/**
	 * A directory's size is the sum of its children's sizes. For example, a directory holding a
	 * 100-byte file and a subdirectory with a 250-byte file gets 350.
	 */
	private Item getItem(File file) {
		Item ret = new Item(file);
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				Item childItem = getItem(child);
				ret.size += childItem.size;
				ret.children.add(childItem);
			}
		} else {
			ret.size = file.length();
		}
		return ret;
	}

	/**
	 * Adds four spaces per level, so children appear one step further in than their directory.
	 */
	private void logItem(Item item, int indent) {
		String indentStr = "";
		for (int i=0; i<indent; i++) {
			indentStr += "    ";
		}
		if (item.file.isDirectory()) {
			logger.debug(indentStr + "Directory: " + item.file.getAbsolutePath() +
					": " + item.size + " bytes");
			for (Item child : item.children) {
				logItem(child, indent+1);
			}
		} else {
			logger.debug(indentStr + "File: " + item.file.getAbsolutePath() +
					": " + item.size + " bytes");
		}
	}

	private class Item {
		public File file;
		public long size = 0;
		public List<Item> children = new ArrayList<>();

		public Item(File file) {
			this.file = file;
		}
	}

}
