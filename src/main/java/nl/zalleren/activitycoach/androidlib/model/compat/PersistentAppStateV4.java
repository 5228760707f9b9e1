/*
 * Holds a version 4 app state as mutable fields bound by Jackson through getters and setters, with
 * no behaviour beyond storage. Alongside the login fields it keeps a credentials flag, a list of
 * available projects, a list of user profiles and a Project. It also keeps string-keyed
 * SensorSpecsV2 entries and two date-and-position pairs. The constructor stamps the version before
 * any property is applied. Properties absent from the JSON keep their initial values, and
 * undeclared ones are skipped.
 */
package nl.zalleren.activitycoach.androidlib.model.compat;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.json.PasswordDeserializer;
import nl.zalleren.activitycoach.androidlib.json.PasswordSerializer;
import nl.zalleren.activitycoach.androidlib.model.VersionedDocument;
import nl.zalleren.r2d2.client.model.AppRelease;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.User;

import org.joda.time.LocalDate;

/**
 * This data class represents the version 4 of the file documents in which the
 * persistent state of the {@link nl.zalleren.activitycoach.androidlib.model.PersistentAppState}
 * tree is stored. This class is kept for compatibility and testing of
 * deserializing and migrating older file documents.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PersistentAppStateV4 extends VersionedDocument {
	/**
	 * Handed to setVersion by the constructor, so every instance starts out reporting 4.
	 */
	private static final int VERSION = 4;

	private String deviceId = null;
	private String email = null;
	/**
	 * The password passes through PasswordDeserializer and PasswordSerializer instead of plain
	 * string binding.
	 */
	@JsonDeserialize(using=PasswordDeserializer.class)
	@JsonSerialize(using=PasswordSerializer.class)
	private String password = null;
	/**
	 * Defaults to false, so a document without this property loads with the flag cleared.
	 */
	private boolean credentialsInvalid = false;
	/**
	 * Unlike userProfiles, this list starts as null. Code reading a document that lacks the
	 * property must check for null before iterating.
	 */
	private List<Project> availableProjects = null;
	/**
	 * Starts as an empty ArrayList, so a document without profiles yields an empty list, not null.
	 */
	private List<User> userProfiles = new ArrayList<>();
	/**
	 * Bound to Project rather than an older project class, and null when the document has none.
	 */
	private Project project = null;
	/**
	 * A LinkedHashMap keeps entries in insertion order; without the property in the document the
	 * map stays empty.
	 */
	private Map<String,SensorSpecsV2> linkedSensorSpecs = new LinkedHashMap<>();
	private boolean initialProjectSync = false;
	/**
	 * The one boolean defaulting to true. A document holding only {"email":"a"} loads with this
	 * true, both other flags false, both positions 0 and availableProjects null.
	 */
	private boolean serviceActive = true;
	/**
	 * This date and lastSyncZipLogFileDate are converted by SqlDateDeserializer and
	 * SqlDateSerializer, each paired with a position that starts at 0L.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	private long lastSyncLogFilePosition = 0L;
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncZipLogFileDate = null;
	private long lastSyncZipLogFilePosition = 0L;
	private AppRelease downloadedRelease = null;
	private String pinLock = null;

	/**
	 * Jackson has only this constructor to use, so objects read from JSON and objects built in
	 * code both begin at version 4.
	 */
	public PersistentAppStateV4() {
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

	public boolean isCredentialsInvalid() {
		return credentialsInvalid;
	}

	public void setCredentialsInvalid(boolean credentialsInvalid) {
		this.credentialsInvalid = credentialsInvalid;
	}

	/**
	 * May return null, which is the default when availableProjects was never set.
	 */
	public List<Project> getAvailableProjects() {
		return availableProjects;
	}

	public void setAvailableProjects(List<Project> availableProjects) {
		this.availableProjects = availableProjects;
	}

	/**
	 * Returns the stored list itself, so adding a profile through it changes this state.
	 */
	public List<User> getUserProfiles() {
		return userProfiles;
	}

	public void setUserProfiles(List<User> userProfiles) {
		this.userProfiles = userProfiles;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	/**
	 * Hands out the live map; changes made through it skip the setter.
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

	public LocalDate getLastSyncZipLogFileDate() {
		return lastSyncZipLogFileDate;
	}

	public void setLastSyncZipLogFileDate(LocalDate lastSyncZipLogFileDate) {
		this.lastSyncZipLogFileDate = lastSyncZipLogFileDate;
	}

	public long getLastSyncZipLogFilePosition() {
		return lastSyncZipLogFilePosition;
	}

	/**
	 * Sets only the second position and leaves lastSyncLogFilePosition as it was.
	 */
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
	 * Stores the value unchecked; null is the default.
	 */
	public void setPinLock(String pinLock) {
		this.pinLock = pinLock;
	}
}
