/*
 * Holds the version 6 shape of the persisted app state as a Jackson bean, with one getter and one
 * setter per field. Compared with the V5 shape, it adds a research code, scheduled notifications
 * and tasks, and a free-form projectState map. It also replaces the Nokia token and secret with
 * one request code and drops the available projects, downloaded release and pin lock. Unknown JSON
 * properties are ignored, so input that still holds those dropped fields loads without error.
 */
package nl.zalleren.activitycoach.androidlib.model.compat;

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

import nl.zalleren.activitycoach.androidlib.json.PasswordDeserializer;
import nl.zalleren.activitycoach.androidlib.json.PasswordSerializer;
import nl.zalleren.activitycoach.androidlib.model.VersionedDocument;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.LocalDate;

/**
 * PersistentAppState version 6.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PersistentAppStateV6 extends VersionedDocument {
	/**
	 * Passed to the inherited setVersion in the constructor, so every instance carries 6 unless
	 * the value is changed afterwards.
	 */
	private static final int VERSION = 6;

	private String deviceId = null;
	private String email = null;
	/**
	 * The password is written and read only through PasswordSerializer and PasswordDeserializer,
	 * not as a plain JSON string.
	 */
	@JsonDeserialize(using=PasswordDeserializer.class)
	@JsonSerialize(using=PasswordSerializer.class)
	private String password = null;
	/**
	 * As a primitive, it stays false when the JSON omits it.
	 */
	private boolean credentialsInvalid = false;
	/**
	 * The collections start empty rather than null, but their setters accept any reference, null
	 * included, so a null can still come from a setter call or from a JSON null.
	 */
	private List<User> userProfiles = new ArrayList<>();
	private Project project = null;
	private String researchCode = null;
	/**
	 * A LinkedHashMap keeps insertion order, so iteration and output from this default map follow
	 * the order in which sensors were added.
	 */
	private Map<String, LinkedSensor> linkedSensors = new LinkedHashMap<>();
	/**
	 * The getter returns this live list, so a caller that adds or removes notifications through it
	 * changes the state that is later written.
	 */
	private List<AppNotification> scheduledNotifications = new ArrayList<>();
	/**
	 * Task specs follow the same rule as the notifications: an empty list by default, shared with
	 * callers through the getter.
	 */
	private List<ScheduledTaskSpec> scheduledTasks = new ArrayList<>();
	private String fitbitLinkRequestCode = null;
	/**
	 * A single code for the Nokia link, in place of the token and token secret kept by V5.
	 */
	private String nokiaLinkRequestCode = null;
	private boolean initialProjectSync = false;
	/**
	 * Both log dates go through SqlDateSerializer and SqlDateDeserializer instead of Jackson's
	 * default handling of a Joda LocalDate.
	 */
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncLogFileDate = null;
	/**
	 * Paired with lastSyncLogFileDate; the position starts at 0 while the date starts null, and
	 * the zip pair below works the same way.
	 */
	private long lastSyncLogFilePosition = 0;
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncZipLogFileDate = null;
	private long lastSyncZipLogFilePosition = 0;
	/**
	 * Values are typed Object, so Jackson fills them from JSON with generic maps, lists, strings,
	 * numbers and booleans rather than domain classes, and readers must cast them.
	 */
	private Map<String,Object> projectState = new LinkedHashMap<>();

	/**
	 * Jackson also uses this constructor, so deserialised instances start at version 6 with the
	 * defaults declared above.
	 */
	public PersistentAppStateV6() {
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

	public String getResearchCode() {
		return researchCode;
	}

	public void setResearchCode(String researchCode) {
		this.researchCode = researchCode;
	}

	public Map<String, LinkedSensor> getLinkedSensors() {
		return linkedSensors;
	}

	public void setLinkedSensors(Map<String, LinkedSensor> linkedSensors) {
		this.linkedSensors = linkedSensors;
	}

	public List<AppNotification> getScheduledNotifications() {
		return scheduledNotifications;
	}

	public void setScheduledNotifications(
			List<AppNotification> scheduledNotifications) {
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

	/**
	 * Returns the live map; changes made through it go straight into this state.
	 */
	public Map<String, Object> getProjectState() {
		return projectState;
	}

	public void setProjectState(Map<String, Object> projectState) {
		this.projectState = projectState;
	}
}
