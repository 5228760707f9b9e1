/*
 * Holds a version 2 app state as mutable fields that Jackson binds through getters and setters,
 * with no behaviour beyond storage. The constructor sets the version first; Jackson then applies
 * each property present in the JSON and skips the ones not declared here. The state carries two
 * independent date-and-position pairs. Each pair starts as null and 0L and is serialized through
 * the same date converters.
 */
package nl.zalleren.activitycoach.androidlib.model.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.json.PasswordDeserializer;
import nl.zalleren.activitycoach.androidlib.json.PasswordSerializer;
import nl.zalleren.activitycoach.androidlib.model.VersionedDocument;
import nl.zalleren.r2d2.client.model.AppRelease;
import nl.zalleren.r2d2.client.model.compat.ProjectV0;

import org.joda.time.LocalDate;

/**
 * This data class represents the version 2 of the file documents in which the
 * persistent state of the {@link nl.zalleren.activitycoach.androidlib.model.PersistentAppState}
 * tree is stored. This class is kept for compatibility and testing of
 * deserializing and migrating older file documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistentAppStateV2 extends VersionedDocument {
	/**
	 * Passed to setVersion in the constructor, so every instance starts out reporting 2.
	 */
	private static final int VERSION = 2;

	private String deviceId = null;
	private String email = null;
	/**
	 * The password is bound through PasswordDeserializer and PasswordSerializer rather than as a
	 * plain JSON string.
	 */
	@JsonDeserialize(using=PasswordDeserializer.class)
	@JsonSerialize(using=PasswordSerializer.class)
	private String password = null;
	private ProjectV0 project = null;
	/**
	 * Values are SensorSpecsV2 keyed by string, in a LinkedHashMap that keeps insertion order. A
	 * document lacking this property leaves the map empty, not null.
	 */
	private Map<String,SensorSpecsV2> linkedSensorSpecs = new LinkedHashMap<>();
	private boolean initialProjectSync = false;
	/**
	 * The one boolean that defaults to true; a document without it loads with the service flag
	 * set.
	 */
	private boolean serviceActive = true;
	/**
	 * Uses SqlDateDeserializer and SqlDateSerializer instead of Jackson's default LocalDate
	 * handling. It is paired with lastSyncLogFilePosition below.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	private long lastSyncLogFilePosition = 0L;
	/**
	 * A second date that uses the same converters and is independent of the first. A document
	 * without these two properties loads with this date null and lastSyncZipLogFilePosition 0.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncZipLogFileDate = null;
	private long lastSyncZipLogFilePosition = 0L;
	private AppRelease downloadedRelease = null;
	private String pinLock = null;

	/**
	 * As the only constructor, this runs for objects made in code and for those Jackson creates,
	 * so both begin at version 2 before any field is filled.
	 */
	public PersistentAppStateV2() {
		setVersion(VERSION);
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public ProjectV0 getProject() {
		return project;
	}

	public void setProject(ProjectV0 project) {
		this.project = project;
	}

	/**
	 * Returns the live map, not a copy, so changes made by a caller are part of this state.
	 */
	public Map<String,SensorSpecsV2> getLinkedSensorSpecs() {
		return linkedSensorSpecs;
	}

	public void setLinkedSensorSpecs(Map<String,SensorSpecsV2> linkedSensorSpecs)
	{
		this.linkedSensorSpecs = linkedSensorSpecs;
	}

	public boolean isInitialProjectSync() {
		return initialProjectSync;
	}

	public void setInitialProjectSync(boolean initialProjectSync) {
		this.initialProjectSync = initialProjectSync;
	}

	public boolean isServiceActive() {
		return serviceActive;
	}

	public void setServiceActive(boolean serviceActive) {
		this.serviceActive = serviceActive;
	}

	public LocalDate getLastSyncLogFileDate() {
		return lastSyncLogFileDate;
	}

	public void setLastSyncLogFileDate(LocalDate lastSyncLogFileDate) {
		this.lastSyncLogFileDate = lastSyncLogFileDate;
	}

	public long getLastSyncLogFilePosition() {
		return lastSyncLogFilePosition;
	}

	public void setLastSyncLogFilePosition(long lastSyncLogFilePosition) {
		this.lastSyncLogFilePosition = lastSyncLogFilePosition;
	}

	/**
	 * Reads and writes only the second date, leaving lastSyncLogFileDate untouched.
	 */
	public LocalDate getLastSyncZipLogFileDate() {
		return lastSyncZipLogFileDate;
	}

	public void setLastSyncZipLogFileDate(LocalDate lastSyncZipLogFileDate) {
		this.lastSyncZipLogFileDate = lastSyncZipLogFileDate;
	}

	public long getLastSyncZipLogFilePosition() {
		return lastSyncZipLogFilePosition;
	}

	public void setLastSyncZipLogFilePosition(long lastSyncZipLogFilePosition) {
		this.lastSyncZipLogFilePosition = lastSyncZipLogFilePosition;
	}

	public AppRelease getDownloadedRelease() {
		return downloadedRelease;
	}

	public void setDownloadedRelease(AppRelease downloadedRelease) {
		this.downloadedRelease = downloadedRelease;
	}

	public String getPinLock() {
		return pinLock;
	}

	/**
	 * Stores the string as given, null included, with no check.
	 */
	public void setPinLock(String pinLock) {
		this.pinLock = pinLock;
	}
}
