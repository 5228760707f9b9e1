/*
 * Holds the version 7 shape of the persisted app state as a Jackson bean, with one getter and one
 * setter per field. Its fields match the V6 shape, except that the password and its custom
 * converters are gone and a userid and a token stand beside the email. The constructor stamps
 * version 7. Because unknown JSON properties are ignored, a document that still holds a password
 * property loads, and that value is dropped.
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

import nl.zalleren.activitycoach.androidlib.model.VersionedDocument;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.LocalDate;

/**
 * PersistentAppState version 7.
 */
@JsonIgnoreProperties(ignoreUnknown=true)
public class PersistentAppStateV7 extends VersionedDocument {
	/**
	 * Passed to the inherited setVersion in the constructor; V5 and V6 use 5 and 6 in the same
	 * way.
	 */
	private static final int VERSION = 7;

	private String deviceId = null;
	/**
	 * The userid and token have no custom converters, unlike the password field in V5 and V6, so
	 * Jackson writes them as plain JSON strings.
	 */
	private String userid = null;
	private String token = null;
	private String email = null;
	/**
	 * As a primitive, it stays false when the JSON omits it.
	 */
	private boolean credentialsInvalid = false;
	/**
	 * These collections start empty rather than null, but their setters store any reference given,
	 * null included.
	 */
	private List<User> userProfiles = new ArrayList<>();
	private Project project = null;
	private String researchCode = null;
	/**
	 * A LinkedHashMap keeps insertion order, so iteration over this default map follows the order
	 * in which sensors were added.
	 */
	private Map<String, LinkedSensor> linkedSensors = new LinkedHashMap<>();
	/**
	 * The notification and task lists are returned live by their getters, so edits made through
	 * them change the state that is later written.
	 */
	private List<AppNotification> scheduledNotifications = new ArrayList<>();
	private List<ScheduledTaskSpec> scheduledTasks = new ArrayList<>();
	private String fitbitLinkRequestCode = null;
	/**
	 * A single code for the Nokia link, as in V6.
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
	 * Paired with lastSyncLogFileDate and starts at 0 while the date is null; the zip pair below
	 * mirrors this.
	 */
	private long lastSyncLogFilePosition = 0;
	@JsonDeserialize(using=SqlDateDeserializer.class)
	@JsonSerialize(using=SqlDateSerializer.class)
	private LocalDate lastSyncZipLogFileDate = null;
	private long lastSyncZipLogFilePosition = 0;
	/**
	 * Values are typed Object, so Jackson reads them as generic maps, lists, strings, numbers and
	 * booleans, and readers must cast them.
	 */
	private Map<String,Object> projectState = new LinkedHashMap<>();

	/**
	 * Jackson builds instances through this constructor too, so each one starts at version 7 with
	 * the defaults declared above.
	 */
	public PersistentAppStateV7() {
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

	public Map<String, Object> getProjectState() {
		return projectState;
	}

	public void setProjectState(Map<String, Object> projectState) {
		this.projectState = projectState;
	}
}
