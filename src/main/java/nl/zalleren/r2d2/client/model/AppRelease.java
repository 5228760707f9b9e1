/*
 * Describes one app release as a JSON bean whose field names serve as the JSON keys. Missing keys
 * keep the defaults set below, and unknown keys are ignored.
 */
package nl.zalleren.r2d2.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import eu.woolplatform.utils.json.JsonObject;

/**
 * A release of a mobile app, as kept in older persisted app states (the
 * downloaded release).
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class AppRelease extends JsonObject {
	/**
	 * Each string field stays null until it is set or read from JSON.
	 */
	private String app = null;
	private String version = null;
	/**
	 * The numeric fields stay 0 when the stored state lacks them.
	 */
	private int versionCode = 0;
	private String fileName = null;
	private long releaseTime = 0;

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(long releaseTime) {
		this.releaseTime = releaseTime;
	}
}
