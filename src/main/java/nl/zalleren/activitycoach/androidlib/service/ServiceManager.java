/*
 * Works out from AppState which background services should run, and starts or stops services to
 * match. ScheduleService objects are created by reflection, driven through start and stop, and
 * kept in startedScheduleServices. Android Service classes run as foreground services, and their
 * state per class is kept in foregroundServiceStates. updateActiveServices computes the wanted
 * set, stops what is no longer wanted and then starts what is missing. On its first call it also
 * registers for LINKED_SENSORS_CHANGED so that it reruns itself. Each start and stop goes through
 * setters that notify the registered listeners.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.androidlib.sensor.BaseSensorUI;
import nl.zalleren.activitycoach.androidlib.sensor.SensorUIRepository;
import nl.zalleren.r2d2.client.model.LinkedSensor;

import org.slf4j.Logger;

public class ServiceManager {
	/**
	 * Holds started schedule services in start order. Lookups match the exact runtime class.
	 */
	private List<ScheduleService> startedScheduleServices =
			new ArrayList<ScheduleService>();
	/**
	 * Only classes present as keys here are stopped by the stop loops or started by
	 * updateActiveServices. A class missing from the map gets null from get, and null != STOPPED,
	 * so the start loop would skip it.
	 */
	private Map<Class<? extends Service>, ServiceState> foregroundServiceStates =
			new HashMap<>();
	private List<OnServiceStateChangedListener> onServiceStateChangedListeners =
			new ArrayList<>();
	/**
	 * Stays null until the first updateActiveServices call, which uses it to register the receiver
	 * only once.
	 */
	private BroadcastReceiver broadcastReceiver = null;

	/**
	 * Indicates the state of a foreground service:
	 * <ul>
	 *     <li>STARTED: The Android service has started</li>
	 *     <li>INITIALIZED: The service has initialized; from now on we
	 *     can assume the service will still be running when
	 *     {@link #updateActiveServices(Context)} is called</li>
	 *     <li>STOPPED: The service has stopped or we have asked it
	 *     to stop</li>
	 * </ul>
	 */
	public enum ServiceState {
		STARTED,
		INITIALIZED,
		STOPPED
	}

	/**
	 * Each value is turned into a concrete class by getActiveScheduleServices or
	 * getActiveForegroundServices. CONTINUOUS_PROJECT is the only value that becomes a foreground
	 * service.
	 */
	private enum ServiceType {
		USER,
		GENERIC_PROJECT,
		SCHEDULED_PROJECT,
		CONTINUOUS_PROJECT
	}

	public interface OnServiceStateChangedListener {
		void onScheduleServiceStarted(ScheduleService service);
		void onScheduleServiceStopped(ScheduleService service);
		void onForegroundServiceStateChanged(
				Class<? extends Service> serviceClass, ServiceState state);
	}

	public ServiceManager(Context context) {
		// Seeds ContinuousProjectService as STOPPED so that updateActiveServices can start it.
		foregroundServiceStates.put(ContinuousProjectService.class,
				ServiceState.STOPPED);
	}

	public void addOnServiceStateChangedListener(
			OnServiceStateChangedListener listener) {
		onServiceStateChangedListeners.add(listener);
	}

	public void removeOnServiceStateChangedListener(
			OnServiceStateChangedListener listener) {
		onServiceStateChangedListeners.remove(listener);
	}

	public boolean isScheduleServiceStarted(
			Class<? extends ScheduleService> serviceClass) {
		return findStartedScheduleService(serviceClass) != null;
	}

	/**
	 * Matches the exact class with ==, so a subclass of serviceClass is not found. Returns the
	 * first match, or null if there is none.
	 */
	public <T extends ScheduleService> T findStartedScheduleService(
			Class<T> serviceClass) {
		for (ScheduleService service : startedScheduleServices) {
			if (service.getClass() == serviceClass) {
				return (T)serviceClass.cast(service);
			}
		}
		return null;
	}

	private void setScheduleServiceStarted(ScheduleService service) {
		startedScheduleServices.add(service);
		// The loop runs over a copy, so a listener can add or remove listeners during its callback
		// without breaking the loop.
		for (OnServiceStateChangedListener listener :
				new ArrayList<>(onServiceStateChangedListeners)) {
			listener.onScheduleServiceStarted(service);
		}
	}

	private void setScheduleServiceStopped(ScheduleService service) {
		startedScheduleServices.remove(service);
		for (OnServiceStateChangedListener listener :
				new ArrayList<>(onServiceStateChangedListeners)) {
			listener.onScheduleServiceStopped(service);
		}
	}

	public ServiceState getForegroundServiceState(
			Class<? extends Service> serviceClass) {
		return foregroundServiceStates.get(serviceClass);
	}

	public void setForegroundServiceState(Class<? extends Service> serviceClass,
			ServiceState state) {
		// Unchanged states return early, so listeners only hear real transitions. A class with no
		// entry (null) counts as different from STOPPED.
		if (foregroundServiceStates.get(serviceClass) == state) {
			return;
		}
		foregroundServiceStates.put(serviceClass, state);
		for (OnServiceStateChangedListener listener :
				new ArrayList<>(onServiceStateChangedListeners)) {
			listener.onForegroundServiceStateChanged(serviceClass, state);
		}
	}

	/**
	 * Resets all sensor connection states and both sensor list flags in AppState. This is the same
	 * reset that doStopProjectServices performs.
	 */
	public void setProjectServicesActive() {
		AppState appState = AppState.getInstance();
		appState.clearSensorConnectionStates();
		appState.setSensorStateListVisible(false);
		appState.setSensorStateListAutoShown(false);
	}

	/**
	 * Both loops run over copies because the setters they call change the collections being looped
	 * over. Foreground services already STOPPED are not asked to stop again. Afterwards, any
	 * scheduled R2D2SyncTask is cancelled and the sensor state is cleared.
	 */
	public void stopServices(Context context, String message) {
		for (ScheduleService service :
				new ArrayList<>(startedScheduleServices)) {
			service.stop(context.getApplicationContext());
			setScheduleServiceStopped(service);
		}
		for (Class<? extends Service> serviceClass : new LinkedHashMap<>(
				foregroundServiceStates).keySet()) {
			if (foregroundServiceStates.get(serviceClass) !=
					ServiceState.STOPPED) {
				context.stopService(new Intent(context, serviceClass));
				setForegroundServiceState(serviceClass, ServiceState.STOPPED);
			}
		}
		doStopUserService(context);
		doStopProjectServices();
	}

	/**
	 * Calculates which services should be active, then stops or starts
	 * existing services or creates and starts new services as needed.
	 * @param context a context
	 */
	public void updateActiveServices(Context context) {
		// The receiver is registered on the application context's LocalBroadcastManager, and its
		// onReceive runs this same method again.
		if (broadcastReceiver == null) {
			// Listen to local broadcasts to see if services should be
			// active
			broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateActiveServices(context);
				}
			};
			IntentFilter filter = new IntentFilter(
					"nl.zalleren.activitycoach.LINKED_SENSORS_CHANGED");
			LocalBroadcastManager localMgr = LocalBroadcastManager.getInstance(
					context.getApplicationContext());
			localMgr.registerReceiver(broadcastReceiver, filter);
		}

		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		List<Class<? extends ScheduleService>> activeScheduleServices =
				getActiveScheduleServices(context);
		List<Class<? extends Service>> activeForegroundServices =
				getActiveForegroundServices(context);
		// Stop the started schedule services that are no longer active
		for (ScheduleService service :
				new ArrayList<>(startedScheduleServices)) {
			if (activeScheduleServices.contains(service.getClass())) {
				continue;
			}
			logger.info("Stop schedule service " +
					service.getClass().getSimpleName());
			service.stop(context.getApplicationContext());
			setScheduleServiceStopped(service);
		}
		// Start the schedule services that are now active
		for (Class<? extends ScheduleService> serviceClass :
				activeScheduleServices) {
			if (isScheduleServiceStarted(serviceClass)) {
				continue;
			}
			// The service is recorded and its listeners are told before start() runs, so
			// isScheduleServiceStarted already reports it during its start.
			ScheduleService service = buildScheduleService(serviceClass);
			logger.info("Start schedule service " +
					serviceClass.getSimpleName());
			setScheduleServiceStarted(service);
			service.start(context.getApplicationContext());
		}
		// Stop the started foreground services that are no longer active
		for (Class<? extends Service> serviceClass : new LinkedHashMap<>(
				foregroundServiceStates).keySet()) {
			ServiceState state = foregroundServiceStates.get(serviceClass);
			// A foreground service is skipped if it is still wanted or already STOPPED. Only
			// STARTED or INITIALIZED services that are not wanted get stopped.
			if (activeForegroundServices.contains(serviceClass) ||
					state == ServiceState.STOPPED) {
				continue;
			}
			logger.info("Stop foreground service " +
					serviceClass.getSimpleName());
			context.stopService(new Intent(context, serviceClass));
			setForegroundServiceState(serviceClass, ServiceState.STOPPED);
		}
		// Start the foreground services that are now active
		for (Class<? extends Service> serviceClass : activeForegroundServices) {
			ServiceState state = foregroundServiceStates.get(serviceClass);
			// Only STOPPED classes are started, so a service that is STARTED or INITIALIZED is not
			// started twice by a rerun.
			if (state != ServiceState.STOPPED) {
				continue;
			}
			logger.info("Start foreground service " +
					serviceClass.getSimpleName());
			setForegroundServiceState(serviceClass, ServiceState.STARTED);
			// From API 26, a service meant to run in the foreground must be started with
			// startForegroundService. Older versions use startService.
			if (Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(new Intent(context,
						serviceClass));
			} else {
				context.startService(new Intent(context,
						serviceClass));
			}
		}
	}

	private List<Class<? extends ScheduleService>> getActiveScheduleServices(
			Context context) {
		Set<ServiceType> activeServices = getActiveServices(context);
		List<Class<? extends ScheduleService>> ret =
				new ArrayList<Class<? extends ScheduleService>>();
		if (activeServices.contains(ServiceType.USER)) {
			ret.add(UserService.class);
		}
		if (activeServices.contains(ServiceType.GENERIC_PROJECT)) {
			ret.add(GenericProjectService.class);
		}
		if (activeServices.contains(ServiceType.SCHEDULED_PROJECT)) {
			ret.add(ScheduledProjectService.class);
		}
		return ret;
	}

	private List<Class<? extends Service>> getActiveForegroundServices(
			Context context) {
		Set<ServiceType> activeServices = getActiveServices(context);
		List<Class<? extends Service>> ret =
				new ArrayList<Class<? extends Service>>();
		if (activeServices.contains(ServiceType.CONTINUOUS_PROJECT)) {
			ret.add(ContinuousProjectService.class);
		}
		return ret;
	}

	/**
	 * USER is active when a user id is set. GENERIC_PROJECT and SCHEDULED_PROJECT are active after
	 * the initial project sync. CONTINUOUS_PROJECT is also active when the project, or any linked
	 * sensor's UI, has continuous service tasks. For example, with a sync done, a project without
	 * continuous tasks and one linked sensor whose UI has them, the result is GENERIC_PROJECT,
	 * SCHEDULED_PROJECT and CONTINUOUS_PROJECT, plus USER if a user id is set.
	 */
	private Set<ServiceType> getActiveServices(Context context) {
		Set<ServiceType> ret = new HashSet<ServiceType>();
		AppState appState = AppState.getInstance();
		if (appState.getUserid() != null) {
			ret.add(ServiceType.USER);
		}
		if (appState.isInitialProjectSync()) {
			ret.add(ServiceType.GENERIC_PROJECT);
			ret.add(ServiceType.SCHEDULED_PROJECT);
			// Check if we have any linked sensors with continuous
			// service tasks
			List<LinkedSensor> linkedSensors = new ArrayList<LinkedSensor>(
					appState.getLinkedSensors());
			boolean foundContinuous = ProjectUIRepository.findProjectByCode(
					appState.getProject().getCode())
					.hasContinuousServiceTasks(context);
			// There is no early break, so every linked sensor's UI is asked, even after one has
			// already reported continuous tasks.
			for (LinkedSensor linkedSensor : linkedSensors) {
				BaseSensorUI sensorUI = SensorUIRepository.findSensor(
						linkedSensor.getSensor());
				if (sensorUI.hasContinuousServiceTasks(
						context, linkedSensor)) {
					foundContinuous = true;
				}
			}
			if (foundContinuous) {
				ret.add(ServiceType.CONTINUOUS_PROJECT);
			}
		}
		return ret;
	}

	/**
	 * Turns the checked reflection exceptions into RuntimeException. For a constructor that threw,
	 * the message and the cause come from the constructor's own exception, not from the wrapper.
	 */
	private <T extends ScheduleService> T buildScheduleService(Class<T> c) {
		try {
			return ReflectionUtils.newInstance(c);
		} catch (InstantiationException ex) {
			throw new RuntimeException("Can't construct instance of " +
					c.getName() + ": " + ex.getMessage(), ex);
		} catch (InvocationTargetException ex) {
			String msg = (ex.getCause() != null ? ex.getCause().getMessage() :
					ex.getMessage());
			throw new RuntimeException("Constructor of " + c.getName() +
					" threw exception: " + msg, ex.getCause());
		}
	}

	/**
	 * Cancels every R2D2SyncTask in the shared TaskScheduler, including the task that UserService
	 * schedules.
	 */
	private void doStopUserService(Context context) {
		AppComponents.get(TaskScheduler.class).cancelTasksWithClass(context,
				R2D2SyncTask.class);
	}

	private void doStopProjectServices() {
		// Clear sensor states
		AppState appState = AppState.getInstance();
		appState.clearSensorConnectionStates();
		appState.setSensorStateListVisible(false);
		appState.setSensorStateListAutoShown(false);
	}

	/**
	 * Checks if the specified context has a Wi-Fi connection.
	 *
	 * @param ctx the context
	 * @return true if a Wi-Fi connection is available, or false otherwise
	 */
	@SuppressWarnings("deprecation")
	public static boolean hasWifi(Context ctx) {
		// True only when there is an active network, it is of type Wi-Fi, and it is connected.
		// False when there is no active network.
		ConnectivityManager cm = (ConnectivityManager)
				ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return (info != null &&
				info.getType() == ConnectivityManager.TYPE_WIFI &&
				info.isConnected());
	}

}
