/*
 * Holds the version 5 shape of the persisted app state as a Jackson bean, with one getter and one
 * setter per field. The fields cover device and account credentials, the chosen project and user
 * profiles, linked sensors and pending link requests, progress through the plain and zip sync log
 * files, a downloaded release and a pin lock. Getters return the stored objects themselves and
 * setters store the given reference, so collections are shared with callers rather than copied.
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
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.User;

import org.joda.time.LocalDate;

/**
 * PersistentAppState version 5.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PersistentAppStateV5 extends VersionedDocument {
	/**
	 * Passed to the inherited setVersion in the constructor; the V6 and V7 state classes stamp 6
	 * and 7 in the same way.
	 */
	private static final int VERSION = 5;

	/**
	 * The class ignores unknown JSON properties, so a document that carries fields missing here,
	 * such as researchCode from the V6 shape, still loads and those fields are dropped.
	 */
	private String deviceId = null;
	private String email = null;
	/**
	 * The password goes through PasswordSerializer and PasswordDeserializer rather than Jackson's
	 * default string handling, so its stored form is whatever those converters produce.
	 */
	@JsonDeserialize(using=PasswordDeserializer.class)
	@JsonSerialize(using=PasswordSerializer.class)
	private String password = null;
	/**
	 * As a primitive it cannot be null; an absent JSON property leaves it at its default of false.
	 */
	private boolean credentialsInvalid = false;
	/**
	 * Unlike userProfiles and linkedSensors, this list starts null, so readers must handle null as
	 * well as empty.
	 */
	private List<Project> availableProjects = null;
	/**
	 * Starts as an empty list, but setUserProfiles stores any reference it gets, null included,
	 * and edits made through the list from getUserProfiles change this state directly.
	 */
	private List<User> userProfiles = new ArrayList<>();
	private Project project = null;
	/**
	 * A LinkedHashMap iterates in insertion order, so while this default map is in use, reads and
	 * the JSON written from it follow the order in which sensors were added.
	 */
	private Map<String,LinkedSensor> linkedSensors = new LinkedHashMap<>();
	private String fitbitLinkRequestCode = null;
	/**
	 * The Nokia link keeps a token and a token secret in this shape, whereas V6 and V7 keep a
	 * single nokiaLinkRequestCode.
	 */
	private String nokiaLinkRequestToken = null;
	private String nokiaLinkRequestTokenSecret = null;
	private boolean initialProjectSync = false;
	/**
	 * Both log dates go through SqlDateSerializer and SqlDateDeserializer instead of Jackson's
	 * default handling of a Joda LocalDate.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	/**
	 * Paired with lastSyncLogFileDate; until it is set, the position is 0 and the date is null.
	 */
	private long lastSyncLogFilePosition = 0;
	/**
	 * This pair mirrors the plain log pair above, with its own date and a position that starts at
	 * 0.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncZipLogFileDate = null;
	private long lastSyncZipLogFilePosition = 0;
	private AppRelease downloadedRelease = null;
	private String pinLock = null;

	/**
	 * Each new instance, including the one Jackson builds through this no-argument constructor,
	 * starts stamped with version 5, and its other fields keep their declared defaults.
	 */
	public PersistentAppStateV5() {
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

	public List<Project> getAvailableProjects() {
		return availableProjects;
	}

	public void setAvailableProjects(List<Project> availableProjects) {
		this.availableProjects = availableProjects;
	}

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

	public Map<String,LinkedSensor> getLinkedSensors() {
		return linkedSensors;
	}

	public void setLinkedSensors(Map<String,LinkedSensor> linkedSensors) {
		this.linkedSensors = linkedSensors;
	}

	public String getFitbitLinkRequestCode() {
		return fitbitLinkRequestCode;
	}

	public void setFitbitLinkRequestCode(String fitbitLinkRequestCode) {
		this.fitbitLinkRequestCode = fitbitLinkRequestCode;
	}

	public String getNokiaLinkRequestToken() {
		return nokiaLinkRequestToken;
	}

	public void setNokiaLinkRequestToken(String nokiaLinkRequestToken) {
		this.nokiaLinkRequestToken = nokiaLinkRequestToken;
	}

	public String getNokiaLinkRequestTokenSecret() {
		return nokiaLinkRequestTokenSecret;
	}

	public void setNokiaLinkRequestTokenSecret(
			String nokiaLinkRequestTokenSecret) {
		this.nokiaLinkRequestTokenSecret = nokiaLinkRequestTokenSecret;
	}

	public boolean isInitialProjectSync() {
		return initialProjectSync;
	}

	public void setInitialProjectSync(boolean initialProjectSync) {
		this.initialProjectSync = initialProjectSync;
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

	public void setPinLock(String pinLock) {
		this.pinLock = pinLock;
	}
}
