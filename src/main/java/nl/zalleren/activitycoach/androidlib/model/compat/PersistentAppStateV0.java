/*
 * Holds a version 0 app state as plain mutable fields, which Jackson fills through the setters on
 * reading and reads through the getters on writing. There is no logic beyond storage. A property
 * missing from the JSON leaves its field at the initial value, and an undeclared property is
 * skipped because ignoreUnknown is set. The class extends JsonObject rather than
 * VersionedDocument, so nothing in it records a version number.
 */
package nl.zalleren.activitycoach.androidlib.model.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.JsonObject;
import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.json.PasswordDeserializer;
import nl.zalleren.activitycoach.androidlib.json.PasswordSerializer;
import nl.zalleren.r2d2.client.model.AppRelease;
import nl.zalleren.r2d2.client.model.compat.ProjectV0;

import org.joda.time.LocalDate;

/**
 * <strong>Data moved to data model V1.</strong><br>
 * This data class represents the version 0 of the file documents in which the
 * persistent state of the {@link nl.zalleren.activitycoach.androidlib.model.PersistentAppState}
 * tree is stored. This class is kept for compatibility and testing of
 * deserializing and migrating older file documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistentAppStateV0 extends JsonObject {
	private String deviceId = null;
	private String email = null;
	/**
	 * The password is not bound as a plain string: Jackson sends it through PasswordSerializer and
	 * PasswordDeserializer, so any change to its JSON form belongs in those classes.
	 */
	@JsonDeserialize(using=PasswordDeserializer.class)
	@JsonSerialize(using=PasswordSerializer.class)
	private String password = null;
	private ProjectV0 project = null;
	/**
	 * Starts as an empty ArrayList, so a document without this property yields an empty list
	 * instead of null; the setter stores whatever it receives, null included.
	 */
	private List<SensorSpecsV0> linkedSensorSpecs = new ArrayList<>();
	private boolean initialProjectSync = false;
	/**
	 * The only field that defaults to true. A document holding just {"email":"a"} loads with
	 * serviceActive true, initialProjectSync false, lastSyncLogFilePosition 0, an empty list and
	 * every other object field null.
	 */
	private boolean serviceActive = true;
	/**
	 * This date goes through SqlDateSerializer and SqlDateDeserializer instead of Jackson's
	 * default handling for LocalDate.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	private long lastSyncLogFilePosition = 0L;
	private AppRelease downloadedRelease = null;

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
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * this state directly.
	 */
	public List<SensorSpecsV0> getLinkedSensorSpecs() {
		return linkedSensorSpecs;
	}

	public void setLinkedSensorSpecs(List<SensorSpecsV0> linkedSensorSpecs) {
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
	 * Has no default value and stays null until a document or a caller supplies a release.
	 */
	public AppRelease getDownloadedRelease() {
		return downloadedRelease;
	}

	public void setDownloadedRelease(AppRelease downloadedRelease) {
		this.downloadedRelease = downloadedRelease;
	}
}
