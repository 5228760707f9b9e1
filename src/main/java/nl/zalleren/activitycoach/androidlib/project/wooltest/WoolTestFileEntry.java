/*
 * Holds a named node in a tree of entries; the child list stays null until setChildren is called,
 * and it is stored as given.
 */
package nl.zalleren.activitycoach.androidlib.project.wooltest;

import java.util.List;

public class WoolTestFileEntry {
	private String name;
	private List<WoolTestFileEntry> children = null;

	public WoolTestFileEntry(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<WoolTestFileEntry> getChildren() {
		return children;
	}

	public void setChildren(List<WoolTestFileEntry> children) {
		this.children = children;
	}
}
