/*
 * Holds the app state that is kept across runs as a Jackson-mapped versioned document. It covers
 * login data, user profiles, the current project, linked sensors, scheduled notifications and
 * tasks, and the dates and positions reached when syncing log files. Jackson builds it with the
 * no-argument constructor and then applies the setters. Unknown JSON properties are ignored, so
 * JSON with properties this class lacks still parses.
 */
package nl.zalleren.activitycoach.androidlib.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import eu.woolplatform.utils.json.SqlDateDeserializer;
import eu.woolplatform.utils.json.SqlDateSerializer;
import eu.woolplatform.utils.schedule.ScheduledTaskSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.LocalDate;

/**
 * Persistent application state, stored as a versioned document.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PersistentAppState extends VersionedDocument {
	/**
	 * The constructor stamps this version into each new instance through setVersion.
	 */
	private static final int VERSION = 8;

	/**
	 * Reference fields start as null in a fresh state, so callers must treat null as "not set
	 * yet".
	 */
	private String deviceId = null;
	private String userid = null;
	private String token = null;
	private String email = null;
	/**
	 * Starts false, so a new state treats its credentials as usable until this is set.
	 */
	private boolean credentialsInvalid = false;
	/**
	 * The lists and the map start empty rather than null, so a fresh state returns usable
	 * collections. A setter, or a JSON null applied through one, can still replace them with null.
	 */
	private List<User> userProfiles = new ArrayList<>();
	private Project project = null;
	private String researchCode = null;
	private List<LinkedSensor> linkedSensors = new ArrayList<>();
	private List<AppNotification> scheduledNotifications = new ArrayList<>();
	private List<ScheduledTaskSpec> scheduledTasks = new ArrayList<>();
	private String fitbitLinkRequestCode = null;
	private String nokiaLinkRequestCode = null;
	private boolean initialProjectSync = false;
	/**
	 * Both date fields use the utils library's SqlDate serializer and deserializer pair, so those
	 * two classes must handle the same format in both directions.
	 */
	@JsonDeserialize(using = SqlDateDeserializer.class)
	@JsonSerialize(using = SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	/**
	 * Starts at 0 while the matching date starts as null in a fresh state; the zip pair below
	 * follows the same pattern.
	 */
	private long lastSyncLogFilePosition = 0;
	@JsonDeserialize(using = SqlDateDeserializer.class)
	@JsonSerialize(using = SqlDateSerializer.class)
	private LocalDate lastSyncZipLogFileDate = null;
	private long lastSyncZipLogFilePosition = 0;
	/**
	 * A LinkedHashMap keeps entries in insertion order for a fresh state; a map set later keeps
	 * whatever order its own type has.
	 */
	private Map<String,Object> projectState = new LinkedHashMap<>();
	
	/**
	 * Jackson needs this public no-argument constructor, and VERSION is set before any property
	 * from the JSON is applied.
	 */
	public PersistentAppState() {
		setVersion(VERSION);
	}
	
	public String getDeviceId() {
		return deviceId;
	}
	
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getUserid() {
		return userid;
	}
	
	public void setUserid(String userid) {
		this.userid = userid;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isCredentialsInvalid() {
		return credentialsInvalid;
	}

	public void setCredentialsInvalid(boolean credentialsInvalid) {
		this.credentialsInvalid = credentialsInvalid;
	}

	public List<User> getUserProfiles() {
		// Returns the held list itself, so changes made through it alter this state without a
		// setter call; the other collection getters behave the same way.
		return userProfiles;
	}

	public void setUserProfiles(List<User> userProfiles) {
		// Stores the caller's list without copying it, so later changes the caller makes show up
		// here; the other collection setters behave the same way.
		this.userProfiles = userProfiles;
	}

	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public String getResearchCode() {
		return researchCode;
	}
	
	public void setResearchCode(String researchCode) {
		this.researchCode = researchCode;
	}

	public List<LinkedSensor> getLinkedSensors() {
		return linkedSensors;
	}

	public void setLinkedSensors(List<LinkedSensor> linkedSensors) {
		this.linkedSensors = linkedSensors;
	}

	public List<AppNotification> getScheduledNotifications() {
		return scheduledNotifications;
	}

	public void setScheduledNotifications(List<AppNotification> scheduledNotifications) {
		this.scheduledNotifications = scheduledNotifications;
	}

	public List<ScheduledTaskSpec> getScheduledTasks() {
		return scheduledTasks;
	}

	public void setScheduledTasks(List<ScheduledTaskSpec> scheduledTasks) {
		this.scheduledTasks = scheduledTasks;
	}

	public String getFitbitLinkRequestCode() {
		return fitbitLinkRequestCode;
	}

	public void setFitbitLinkRequestCode(String fitbitLinkRequestCode) {
		this.fitbitLinkRequestCode = fitbitLinkRequestCode;
	}

	public String getNokiaLinkRequestCode() {
		return nokiaLinkRequestCode;
	}

	public void setNokiaLinkRequestCode(String nokiaLinkRequestCode) {
		this.nokiaLinkRequestCode = nokiaLinkRequestCode;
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

	public Map<String, Object> getProjectState() {
		// The values are typed Object, so Jackson reads them back as its default types for JSON
		// values, such as maps, lists, strings and numbers.
		return projectState;
	}

	public void setProjectState(Map<String, Object> projectState) {
		this.projectState = projectState;
	}
}
