package nl.zalleren.activitycoach.androidlib.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Base class of a JSON document that has a version number. Reading a document as this class
 * gives its version and ignores all other properties.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class VersionedDocument {
	private int version = 0;

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
