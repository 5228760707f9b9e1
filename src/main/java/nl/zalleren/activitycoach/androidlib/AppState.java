package nl.zalleren.activitycoach.androidlib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.ScheduledTaskSpec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.model.PersistentAppState;
import nl.zalleren.activitycoach.androidlib.model.PersistentAppStateReader;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.project.BaseProjectUI;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.service.ActivityCoachEvents;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;

/**
 * The state of the app. The persistent part is a {@link PersistentAppState} that is stored as
 * JSON in the files directory of the app. Every method that changes the persistent state takes a
 * context and writes the whole state file. The sensor connection states, the sensor state list
 * flags and the missing permissions are not stored.
 *
 * <p>The state is read with {@link #load(Context)} at app init. If that fails, the exception is
 * available from {@link #getLoadException()}.</p>
 */
public final class AppState {
	private static final String STATE_FILE = "appstate.json";

	private static final Object STATIC_LOCK = new Object();
	private static AppState instance = null;

	private PersistentAppState state = new PersistentAppState();
	private Exception loadException = null;

	private Map<SensorProduct,SensorConnectionState> sensorConnectionStates =
			new LinkedHashMap<>();
	private boolean sensorStateListVisible = false;
	private boolean sensorStateListAutoShown = false;

	private AppState() {
	}

	public static AppState getInstance() {
		synchronized (STATIC_LOCK) {
			if (instance == null)
				instance = new AppState();
			return instance;
		}
	}

	/**
	 * Reads the state file. If there is no state file, it starts with an empty state. A state
	 * file of an older version is upgraded and written back. If an error occurs, it is stored
	 * and can be obtained with {@link #getLoadException()}.
	 *
	 * @param context the context
	 */
	public void load(Context context) {
		// The file is read without holding the lock, because an upgrade of an older version may
		// take a while.
		File file = getStateFile(context);
		PersistentAppState loaded;
		try {
			if (!file.exists()) {
				loaded = new PersistentAppState();
			} else {
				DatabaseConnection conn = DatabaseLoader.openConnection();
				try (InputStream input = new FileInputStream(file)) {
					loaded = PersistentAppStateReader.read(input, conn);
				} finally {
					conn.close();
				}
			}
		} catch (Exception ex) {
			setLoadException(ex);
			return;
		}
		synchronized (this) {
			state = loaded;
			loadException = null;
			if (file.exists()) {
				try {
					write(context);
				} catch (RuntimeException ex) {
					setLoadException(ex);
				}
			}
		}
	}

	private synchronized void setLoadException(Exception ex) {
		AppComponents.getLogger(getClass().getSimpleName()).error(
				"Can't load app state: " + ex.getMessage(), ex);
		loadException = ex;
	}

	/**
	 * Returns the exception that occurred in {@link #load(Context)}, or null if the state was
	 * loaded successfully.
	 *
	 * @return the load exception or null
	 */
	public synchronized Exception getLoadException() {
		return loadException;
	}

	private File getStateFile(Context context) {
		return new File(context.getFilesDir(), STATE_FILE);
	}

	/**
	 * Writes the persistent state to a temporary file and then replaces the state file.
	 */
	private void write(Context context) {
		File file = getStateFile(context);
		File tempFile = new File(file.getPath() + ".tmp");
		String json = JsonMapper.generate(state);
		try {
			try (OutputStream out = new FileOutputStream(tempFile)) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
			if (!tempFile.renameTo(file)) {
				throw new IOException("Can't rename " + tempFile + " to " +
						file);
			}
		} catch (IOException ex) {
			throw new RuntimeException("Can't write app state: " +
					ex.getMessage(), ex);
		}
	}

	/**
	 * Returns the user ID, or null if the user is not logged in or the credentials became
	 * invalid.
	 *
	 * @return the user ID or null
	 */
	public synchronized String getUserid() {
		return state.isCredentialsInvalid() ? null : state.getUserid();
	}

	public synchronized String getToken() {
		return state.isCredentialsInvalid() ? null : state.getToken();
	}

	public synchronized String getEmail() {
		return state.getEmail();
	}

	/**
	 * Stores the credentials of a user who logged in, and the user profile if it's not null.
	 */
	public synchronized void setCredentials(Context context, String userId,
			String token, String email, User user) {
		state.setUserid(userId);
		state.setToken(token);
		state.setEmail(email);
		state.setCredentialsInvalid(false);
		if (user != null)
			putUserProfile(user);
		write(context);
	}

	/**
	 * Clears the credentials at logout, together with the project and all user and project data
	 * in the state.
	 */
	public synchronized void clearCredentials(Context context) {
		state.setUserid(null);
		state.setToken(null);
		state.setEmail(null);
		state.setCredentialsInvalid(false);
		state.setUserProfiles(new ArrayList<>());
		state.setProject(null);
		state.setResearchCode(null);
		state.setInitialProjectSync(false);
		state.setLinkedSensors(new ArrayList<>());
		state.setScheduledNotifications(new ArrayList<>());
		state.setScheduledTasks(new ArrayList<>());
		state.setFitbitLinkRequestCode(null);
		state.setNokiaLinkRequestCode(null);
		state.setProjectState(new LinkedHashMap<>());
		write(context);
		// the linked sensors are gone: ServiceManager stops the user and project services
		broadcast(context, ActivityCoachEvents.ACTION_LINKED_SENSORS_CHANGED);
	}

	/**
	 * Marks the credentials as invalid, for example when the server rejected the token. Until
	 * the user logs in again, {@link #getUserid()} and {@link #getToken()} return null, so the
	 * login screen is shown. The rest of the state is kept.
	 */
	public synchronized void setCredentialsInvalid(Context context) {
		state.setCredentialsInvalid(true);
		write(context);
	}

	public synchronized String getResearchCode() {
		return state.getResearchCode();
	}

	public synchronized Project getProject() {
		return state.getProject();
	}

	/**
	 * Sets the project that the user selected. The initial project sync must then be done
	 * again.
	 */
	public synchronized void setProject(Context context, Project project,
			String researchCode) {
		state.setProject(project);
		state.setResearchCode(researchCode);
		state.setInitialProjectSync(false);
		write(context);
	}

	public synchronized boolean isInitialProjectSync() {
		return state.isInitialProjectSync();
	}

	public synchronized void setInitialProjectSync(Context context,
			boolean initialProjectSync) {
		state.setInitialProjectSync(initialProjectSync);
		write(context);
	}

	/**
	 * Sets the linked sensors and scheduled notifications that were read from the project
	 * database at the initial project sync.
	 */
	public synchronized void setProjectDatabaseState(Context context,
			List<LinkedSensor> linkedSensors,
			List<AppNotification> notifications) {
		state.setLinkedSensors(new ArrayList<>(linkedSensors));
		state.setScheduledNotifications(new ArrayList<>(notifications));
		write(context);
	}

	public synchronized List<User> getUserProfiles() {
		return new ArrayList<>(state.getUserProfiles());
	}

	public synchronized void setUserProfiles(Context context,
			List<User> userProfiles) {
		state.setUserProfiles(new ArrayList<>(userProfiles));
		write(context);
		broadcast(context, ActivityCoachEvents.ACTION_USER_PROFILES_CHANGED);
	}

	/**
	 * Returns the profile of the specified user, or null if it's not available.
	 */
	public synchronized User getUserProfile(String userid) {
		for (User user : state.getUserProfiles()) {
			if (Objects.equals(user.getUserid(), userid))
				return user;
		}
		return null;
	}

	private void putUserProfile(User user) {
		List<User> profiles = state.getUserProfiles();
		for (int i = 0; i < profiles.size(); i++) {
			if (Objects.equals(profiles.get(i).getUserid(), user.getUserid())) {
				profiles.set(i, user);
				return;
			}
		}
		profiles.add(user);
	}

	public synchronized List<LinkedSensor> getLinkedSensors() {
		return new ArrayList<>(state.getLinkedSensors());
	}

	/**
	 * Returns the linked sensor for the specified product, or null if there is no such sensor.
	 */
	public synchronized LinkedSensor findLinkedSensor(SensorProduct product) {
		for (LinkedSensor sensor : state.getLinkedSensors()) {
			if (sensor.getSensor() == product)
				return sensor;
		}
		return null;
	}

	/**
	 * Returns whether the specified sensor link is still in the state: a linked sensor with the
	 * same product and ID.
	 */
	public synchronized boolean hasLinkedSensor(LinkedSensor linkedSensor) {
		for (LinkedSensor sensor : state.getLinkedSensors()) {
			if (sensor.getSensor() == linkedSensor.getSensor() &&
					Objects.equals(sensor.getId(), linkedSensor.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds a linked sensor. It replaces a linked sensor for the same product.
	 */
	public synchronized void setLinkedSensor(Context context,
			LinkedSensor linkedSensor) {
		List<LinkedSensor> sensors = state.getLinkedSensors();
		sensors.removeIf(sensor -> sensor.getSensor() ==
				linkedSensor.getSensor());
		sensors.add(linkedSensor);
		write(context);
		broadcast(context, ActivityCoachEvents.ACTION_LINKED_SENSORS_CHANGED);
	}

	public synchronized void removeLinkedSensor(Context context,
			SensorProduct product) {
		state.getLinkedSensors().removeIf(sensor -> sensor.getSensor() ==
				product);
		write(context);
		broadcast(context, ActivityCoachEvents.ACTION_LINKED_SENSORS_CHANGED);
	}

	/** Tells the screens that listen (settings menu, paired devices) that the state changed. */
	private static void broadcast(Context context, String action) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(
				new Intent(action));
	}

	public synchronized List<AppNotification> getScheduledNotifications() {
		return new ArrayList<>(state.getScheduledNotifications());
	}

	/**
	 * Adds a scheduled notification. It replaces a notification with the same ID.
	 */
	public synchronized void addScheduledNotification(Context context,
			AppNotification notification) {
		List<AppNotification> notifs = state.getScheduledNotifications();
		notifs.removeIf(notif -> notif.getId().equals(notification.getId()));
		notifs.add(notification);
		write(context);
	}

	public synchronized void removeScheduledNotification(Context context,
			AppNotification notification) {
		state.getScheduledNotifications().removeIf(notif ->
				notif.getId().equals(notification.getId()));
		write(context);
	}

	/**
	 * Writes the state after scheduled notifications were changed in place.
	 */
	public synchronized void setScheduledNotificationsUpdated(Context context) {
		write(context);
	}

	public synchronized List<ScheduledTaskSpec> getScheduledTasks() {
		return new ArrayList<>(state.getScheduledTasks());
	}

	/**
	 * Adds a scheduled task. It replaces a task with the same ID.
	 */
	public synchronized void addScheduledTask(Context context,
			ScheduledTaskSpec taskSpec) {
		List<ScheduledTaskSpec> tasks = state.getScheduledTasks();
		tasks.removeIf(task -> task.getId().equals(taskSpec.getId()));
		tasks.add(taskSpec);
		write(context);
	}

	public synchronized void removeScheduledTask(Context context,
			String taskId) {
		if (state.getScheduledTasks().removeIf(task ->
				task.getId().equals(taskId))) {
			write(context);
		}
	}

	public synchronized String getFitbitLinkRequestCode() {
		return state.getFitbitLinkRequestCode();
	}

	public synchronized void setFitbitLinkRequestCode(Context context,
			String code) {
		state.setFitbitLinkRequestCode(code);
		write(context);
	}

	public synchronized String getNokiaLinkRequestCode() {
		return state.getNokiaLinkRequestCode();
	}

	public synchronized void setNokiaLinkRequestCode(Context context,
			String code) {
		state.setNokiaLinkRequestCode(code);
		write(context);
	}

	public synchronized LocalDate getLastSyncLogFileDate() {
		return state.getLastSyncLogFileDate();
	}

	public synchronized long getLastSyncLogFilePosition() {
		return state.getLastSyncLogFilePosition();
	}

	public synchronized void setLastSyncLogFile(Context context, LocalDate date,
			long position) {
		state.setLastSyncLogFileDate(date);
		state.setLastSyncLogFilePosition(position);
		write(context);
	}

	public synchronized LocalDate getLastSyncZipLogFileDate() {
		return state.getLastSyncZipLogFileDate();
	}

	public synchronized long getLastSyncZipLogFilePosition() {
		return state.getLastSyncZipLogFilePosition();
	}

	public synchronized void setLastSyncZipLogFile(Context context,
			LocalDate date, long position) {
		state.setLastSyncZipLogFileDate(date);
		state.setLastSyncZipLogFilePosition(position);
		write(context);
	}

	/**
	 * Returns a persistent property of the current project, or null if it's not set.
	 */
	public synchronized Object getPersistentProjectProperty(String key) {
		return state.getProjectState().get(key);
	}

	/**
	 * Sets a persistent property of the current project. A null value clears the property.
	 */
	public synchronized void setPersistentProjectProperty(Context context,
			String key, Object value) {
		if (value == null)
			state.getProjectState().remove(key);
		else
			state.getProjectState().put(key, value);
		write(context);
	}

	/**
	 * Returns the ID of this device. It is created at the first call.
	 */
	public synchronized String getDeviceId(Context context) {
		if (state.getDeviceId() == null) {
			state.setDeviceId(UUID.randomUUID().toString());
			write(context);
		}
		return state.getDeviceId();
	}

	/**
	 * Returns the runtime permissions that the app needs and that are not granted. Scanning
	 * and connecting Bluetooth LE sensors (MOX2, BIONIC_SUUNTO) needs the location permission,
	 * which is a runtime permission from Android 6. It is needed when the current project offers
	 * such a sensor, so before the initial sync and the scan that links one, or one is linked.
	 *
	 * @param context the context
	 * @return the missing permissions
	 */
	public List<String> getMissingPermissions(Context context) {
		List<String> needed = new ArrayList<>();
		Project project = getProject();
		BaseProjectUI projectUI = project == null ? null :
				ProjectUIRepository.findProjectByCode(project.getCode());
		boolean bluetooth = false;
		for (SensorProduct product : new SensorProduct[] { SensorProduct.MOX2,
				SensorProduct.BIONIC_SUUNTO }) {
			bluetooth |= findLinkedSensor(product) != null || (projectUI != null &&
					projectUI.findProjectSensor(context, getUserid(), product) != null);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && bluetooth) {
			needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		List<String> missing = new ArrayList<>();
		for (String permission : needed) {
			if (ContextCompat.checkSelfPermission(context, permission) !=
					PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}

	public synchronized Map<SensorProduct,SensorConnectionState>
			getSensorConnectionStates() {
		return new LinkedHashMap<>(sensorConnectionStates);
	}

	public synchronized SensorConnectionState getSensorConnectionState(
			SensorProduct product) {
		return sensorConnectionStates.get(product);
	}

	public synchronized void setSensorConnectionState(
			SensorConnectionState connState) {
		sensorConnectionStates.put(connState.getSensor().getSensor(), connState);
	}

	public synchronized void clearSensorConnectionState(
			LinkedSensor linkedSensor) {
		sensorConnectionStates.remove(linkedSensor.getSensor());
	}

	public synchronized void clearSensorConnectionStates() {
		sensorConnectionStates.clear();
	}

	public synchronized boolean isSensorStateListVisible() {
		return sensorStateListVisible;
	}

	public synchronized void setSensorStateListVisible(boolean visible) {
		sensorStateListVisible = visible;
	}

	public synchronized boolean isSensorStateListAutoShown() {
		return sensorStateListAutoShown;
	}

	public synchronized void setSensorStateListAutoShown(boolean autoShown) {
		sensorStateListAutoShown = autoShown;
	}
}
