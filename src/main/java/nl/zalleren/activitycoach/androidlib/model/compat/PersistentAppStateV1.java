/*
 * Holds a version 1 app state as plain mutable fields that Jackson binds through the getters and
 * setters, with no behaviour beyond storage. The constructor stamps the version before any
 * property is applied. Absent properties keep their field initializers, and properties not
 * declared here are ignored when reading. Sensor specs are kept in a map keyed by string.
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
 * This data class represents the version 1 of the file documents in which the
 * persistent state of the {@link nl.zalleren.activitycoach.androidlib.model.PersistentAppState}
 * tree is stored. This class is kept for compatibility and testing of
 * deserializing and migrating older file documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistentAppStateV1 extends VersionedDocument {
	/**
	 * This is the only value handed to setVersion, so every instance built through the constructor
	 * starts out reporting 1.
	 */
	private static final int VERSION = 1;

	private String deviceId = null;
	private String email = null;
	/**
	 * Jackson reads and writes the password through PasswordDeserializer and PasswordSerializer
	 * instead of as a bare string.
	 */
	@JsonDeserialize(using=PasswordDeserializer.class)
	@JsonSerialize(using=PasswordSerializer.class)
	private String password = null;
	private ProjectV0 project = null;
	/**
	 * The default LinkedHashMap keeps entries in the order they were put. A document without this
	 * property leaves the map empty rather than null.
	 */
	private Map<String,SensorSpecsV1> linkedSensorSpecs = new LinkedHashMap<>();
	private boolean initialProjectSync = false;
	/**
	 * Defaults to true while initialProjectSync defaults to false. A document that names neither
	 * flag therefore loads with the service flag set and the sync flag cleared.
	 */
	private boolean serviceActive = true;
	/**
	 * The date is converted by SqlDateDeserializer and SqlDateSerializer. With no such property it
	 * stays null, and the position next to it stays 0L.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	private long lastSyncLogFilePosition = 0L;
	private AppRelease downloadedRelease = null;
	/**
	 * Null unless set; nothing here checks or derives the value, the string is only stored and
	 * returned.
	 */
	private String pinLock = null;

	/**
	 * Jackson must use this constructor too, since it is the only one. Objects made in code and
	 * objects read from JSON therefore both pass through setVersion(1) first.
	 */
	public PersistentAppStateV1() {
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
	 * Hands out the stored map itself, so puts and removes by a caller alter this state without
	 * going through the setter.
	 */
	public Map<String,SensorSpecsV1> getLinkedSensorSpecs() {
		return linkedSensorSpecs;
	}

	public void setLinkedSensorSpecs(Map<String,SensorSpecsV1> linkedSensorSpecs)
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

	public AppRelease getDownloadedRelease() {
		return downloadedRelease;
	}

	public void setDownloadedRelease(AppRelease downloadedRelease) {
		this.downloadedRelease = downloadedRelease;
	}

	public String getPinLock() {
		return pinLock;
	}

	public void setPinLock(String pinLock) {
		this.pinLock = pinLock;
	}
}
