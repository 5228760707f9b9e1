/*
 * Keeps one linked BLE sensor connected for as long as the scheduled task runs. run registers for
 * adapter on/off broadcasts, and an enabled adapter starts a scan that stops once an advertised
 * address matches getMacAddress, after which a GATT connection is opened. After service discovery,
 * the services from getConfigServiceSpecs are configured one at a time: each notify
 * characteristic, then each indicate characteristic, gets its configuration descriptor written.
 * Only then is the connection marked initialized and onConnected called, and subclasses may queue
 * read or write jobs with postJob, which run one at a time. Mutable state is guarded by lock, GATT
 * callbacks are re-posted to the handler's thread, and errors tear the connection down and
 * schedule a reconnect.
 */
package nl.zalleren.activitycoach.androidlib.sensor;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.ReflectionUtils;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.TaskSchedule;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.service.SensorConnectionManager;
import nl.zalleren.r2d2.client.model.LinkedSensor;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Abstract superclass for connecting to a Bluetooth sensor.
 *
 */
public abstract class BLESensorTask extends AbstractScheduledTask {
	/**
	 * UUID of the descriptor whose value switches a characteristic's notifications or indications
	 * on; configNextCharact writes ENABLE_NOTIFICATION_VALUE or ENABLE_INDICATION_VALUE into it.
	 */
	private static final String CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR =
			"00002902-0000-1000-8000-00805f9b34fb";
	/**
	 * Milliseconds from the start of a scan until ConnectTimeOutTask fires. The window covers
	 * scanning, connecting, discovery and every descriptor write, because only
	 * setConnectionInitialized or stopConnection cancels it.
	 */
	private static final int CONNECT_TIME_OUT = 10000;
	/**
	 * Milliseconds reconnectOnError waits before a ReconnectTask starts a new scan; a plain
	 * disconnect reconnects with no delay.
	 */
	private static final int RECONNECT_AFTER_ERROR_DELAY = 10000;

	/**
	 * Pairs a characteristic UUID string, parsed with UUID.fromString during configuration, with a
	 * name used only in log messages.
	 */
	protected static class CharacteristicSpec {
		private String charactLogName;
		private String charactUuid;

		public CharacteristicSpec(String charactLogName, String charactUuid) {
			this.charactLogName = charactLogName;
			this.charactUuid = charactUuid;
		}

		public String getCharactLogName() {
			return charactLogName;
		}

		public String getCharactUuid() {
			return charactUuid;
		}
	}

	/**
	 * Describes one service to configure after discovery and the characteristics in it to
	 * subscribe to; notify ones are configured before indicate ones. A required service (the
	 * default) that fails configuration forces a reconnect, while a non-required one is added to
	 * the failed list passed to onConnected and configuration moves on.
	 */
	public static class ServiceSpec {
		private String serviceLogName;
		private String serviceUuid;
		private List<CharacteristicSpec> notifyCharacts = new ArrayList<>();
		private List<CharacteristicSpec> indicateCharacts = new ArrayList<>();
		private boolean required = true;

		public ServiceSpec(String serviceLogName, String serviceUuid) {
			this.serviceLogName = serviceLogName;
			this.serviceUuid = serviceUuid;
		}

		public void addNotifyCharacteristic(String charactLogName, String charactUuid) {
			notifyCharacts.add(new CharacteristicSpec(charactLogName, charactUuid));
		}

		public void addIndicateCharacteristic(String charactLogName, String charactUuid) {
			indicateCharacts.add(new CharacteristicSpec(charactLogName, charactUuid));
		}

		public String getServiceLogName() {
			return serviceLogName;
		}

		public String getServiceUuid() {
			return serviceUuid;
		}

		/**
		 * Returns the field itself, so the addAll in configNextService and configNextCharact
		 * copies whatever the list holds at that moment.
		 */
		public List<CharacteristicSpec> getNotifyCharacteristics() {
			return notifyCharacts;
		}

		public List<CharacteristicSpec> getIndicateCharacteristics() {
			return indicateCharacts;
		}

		public boolean isRequired() {
			return required;
		}

		public void setRequired(boolean required) {
			this.required = required;
		}
	}

	private Context context;
	private Handler handler;
	private Logger logger;
	private TaskScheduler scheduler;
	private LinkedSensor sensor;

	private BluetoothAdapter btAdapter;
	private final Object lock = new Object();
	/**
	 * Set by reconnect and cleared when a connection reports STATE_CONNECTED; while set, a
	 * reported disconnect doesn't start another immediate reconnect.
	 */
	private boolean reconnecting = false;
	/**
	 * Ids of pending ReconnectTasks, kept so cancel can remove them from the scheduler; each
	 * ReconnectTask removes its own id when it runs.
	 */
	private List<String> scheduledTaskIds = new ArrayList<>();
	/**
	 * Last known adapter state; setBluetoothEnabled ignores repeats, so one change starts or stops
	 * the connection only once.
	 */
	private boolean btEnabled = false;
	/**
	 * Non-null only while a scan runs; scan results and found devices arriving after it is cleared
	 * are ignored.
	 */
	private ScanCallback scanCallback = null;

	/**
	 * The time each device is logged. Used to log each device only once per minute.
	 */
	private Map<String,Long> scanLogTimes = new LinkedHashMap<>();
	/**
	 * Scheduler id of the pending ConnectTimeOutTask, or null once it was cancelled;
	 * onConnectTimeOut does nothing when it is null.
	 */
	private String connectTimeOutTaskId = null;
	/**
	 * Whether the GATT layer last reported STATE_CONNECTED; services may still be unconfigured
	 * when this is true.
	 */
	private boolean connected = false;
	/**
	 * True only after the service queue has been fully processed; postJob and findCharacteristic
	 * refuse to work before that.
	 */
	private boolean connectionInitialized = false;
	private BluetoothGatt btGatt = null;
	private BroadcastReceiver btEventReceiver = null;
	/**
	 * Services still waiting for configuration, refilled from getConfigServiceSpecs after each
	 * discovery and drained from the front.
	 */
	private List<ServiceSpec> configServiceQueue = new ArrayList<>();
	/**
	 * Non-required services that failed configuration in the current connection; a copy is passed
	 * to onConnected.
	 */
	private List<ServiceSpec> failedServices = new ArrayList<>();

	/** The characteristics to configure for the current service. */
	private List<CharacteristicSpec> configCharactQueue = new ArrayList<>();

	/** The service that is currently configured. */
	private ServiceSpec currentConfigServiceSpec;

	/** The service that is currently configured. */
	private BluetoothGattService currentConfigService;

	/**
	 * When <code>configCharactQueue</code> is empty, indicates whether it was moved in its previous
	 * state from the <code>notifyCharacts</code> queue.
	 */
	private boolean currentConfigCharactIsNotify;

	/**
	 * Describes the current characteristic that is being enabled for notification/indication. This
	 * field is <code>null</code> when the connection is not being initialized.
	 */
	private String currentConfigCharactLog;

	/**
	 * Set once by cancel and never cleared, so a cancelled task can't be restarted; run,
	 * startConnection, reconnect, setBluetoothEnabled and ReconnectTask return early when it is
	 * set.
	 */
	private boolean stopped = false;
	/**
	 * Jobs waiting to run, in posting order; currentSensorJob is the single job whose read or
	 * write request is outstanding.
	 */
	private List<BLESensorJob> sensorJobs = new ArrayList<>();
	private BLESensorJob currentSensorJob = null;

	/**
	 * new Handler() binds to the looper of the constructing thread, so the task has to be created
	 * on a thread with a looper; scan matches and GATT callbacks are re-posted to that thread.
	 */
	public BLESensorTask(Context context, LinkedSensor sensor) {
		this.context = context;
		this.handler = new Handler();
		this.sensor = sensor;
		this.logger = AppComponents.getLogger(getClass().getSimpleName());
		this.scheduler = AppComponents.get(TaskScheduler.class);
	}

	/**
	 * Callback for when the connection is established and services have been discovered. Override
	 * this method to perform a custom implementation.
	 *
	 * @param btGatt the Bluetooth GATT instance
	 * @param failedServices list of services which discovery failed in this connection, if any.
	 */
	protected void onConnected(BluetoothGatt btGatt, List<ServiceSpec> failedServices) {
	}

	/**
	 * Callback for when the connection is disconnected. Override this method to perform a custom
	 * implementation.
	 */
	protected void onDisconnected() {
	}

	/**
	 * Creates a log message for the connection state.
	 *
	 * @param state the connection state
	 * @return the log message
	 */
	@NonNull
	protected abstract String getConnectionStateMessage(SensorConnectionState.State state);

	/**
	 * Returns a map of sensor specifications. This method is typically used to read the version of
	 * the sensor. If these don't match the specifications stored in
	 * <code>getLinkedSensor().getSensorSpecs()</code>, then the sensor specifications are updated.
	 *
	 * @param device the Bluetooth device that was discovered
	 * @return the map of sensor specifications
	 */
	public abstract Map<String,String> getSensorSpecs(BluetoothDevice device);

	/**
	 * Lists the services to configure, in order; called once per successful service discovery, so
	 * each reconnect takes a fresh list.
	 */
	protected abstract List<ServiceSpec> getConfigServiceSpecs();

	public LinkedSensor getSensor() {
		return sensor;
	}

	/**
	 * Address the scan compares against, ignoring case.
	 */
	public abstract String getMacAddress();

	/**
	 * Builds the sensor label used in log messages: the sensor's lower-cased name in quotes
	 * followed by the MAC address in parentheses.
	 */
	private String getSensorLogId() {
		return String.format("\"%s\" (%s)", sensor.getSensor().toString().toLowerCase(),
				getMacAddress());
	}

	/**
	 * Entry point from the scheduler. A device without an adapter cancels the task for good;
	 * otherwise the published state is reset, a receiver for adapter state changes is registered,
	 * and the current adapter state is fed through setBluetoothEnabled.
	 */
	@Override
	public void run(Object taskContext, String taskId, DateTime actualTime,
			ScheduleParams actualScheduleParams) {
		BluetoothManager btManager =
				(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
		btAdapter = btManager.getAdapter();
		if (btAdapter == null) {
			logger.error("Device does not support Bluetooth");
			cancel(context);
			return;
		}

		synchronized (lock) {
			if (stopped) return;
			// Publishing DISCONNECTED first matters because startConnection only proceeds from
			// that state.
			setSensorState(SensorConnectionState.State.DISCONNECTED);
			btEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					handleBluetoothEvent(intent);
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			context.registerReceiver(btEventReceiver, filter);
			// btEnabled starts false, so an adapter that is already on counts as a change here and
			// starts the scan.
			setBluetoothEnabled(btAdapter.isEnabled());
		}
	}

	/**
	 * Stops the task permanently: unregisters the receiver, closes any connection, fails queued
	 * jobs, cancels pending reconnect tasks and removes the sensor's published state. Later calls
	 * return at once.
	 */
	@Override
	@WorkerThread
	public void cancel(Object taskContext) {
		synchronized (lock) {
			if (stopped) return;
			stopped = true;
			if (btEventReceiver != null) {
				context.unregisterReceiver(btEventReceiver);
				btEventReceiver = null;
			}
			stopConnection();
			// The ids are copied and the list cleared first, so the loop works on a snapshot
			// rather than the shared list.
			List<String> taskIds = new ArrayList<>(scheduledTaskIds);
			scheduledTaskIds.clear();
			for (String taskId : taskIds) {
				scheduler.cancelTask(context, taskId);
			}
			clearSensorState();
		}
	}

	/**
	 * Starts an asynchronous read; the value arrives in onCharacteristicReadUi, which completes
	 * currentSensorJob. Throws IOException when not connected or initialized, when the service or
	 * characteristic is missing, or when Android refuses to start the read.
	 */
	protected void requestReadCharacteristic(String serviceUuid, String charactUuid)
			throws IOException {
		synchronized (lock) {
			if (btGatt == null) {
				throw new IOException("Not connected");
			}
			BluetoothGattCharacteristic characteristic =
					findCharacteristic(serviceUuid, charactUuid);
			if (!btGatt.readCharacteristic(characteristic)) {
				throw new IOException("Can't read characteristic " + charactUuid +
						" in service " + serviceUuid);
			}
		}
	}

	/**
	 * Stores the value in the characteristic and starts an asynchronous write; completion comes
	 * through onCharacteristicWriteUi. A refused set or write throws IOException.
	 */
	protected void requestWriteCharacteristic(String serviceUuid, String charactUuid, byte[] data)
			throws IOException {
		synchronized (lock) {
			if (btGatt == null) {
				throw new IOException("Not connected");
			}
			BluetoothGattCharacteristic characteristic =
					findCharacteristic(serviceUuid, charactUuid);
			if (!characteristic.setValue(data)) {
				throw new IOException("Can't set value in characteristic " + charactUuid +
						" in service " + serviceUuid);
			}
			if (!btGatt.writeCharacteristic(characteristic)) {
				throw new IOException("Can't write characteristic " + charactUuid +
						" in service " + serviceUuid);
			}
		}
	}

	/**
	 * Looks the characteristic up among the discovered services, requiring both an open GATT and
	 * finished initialization; a missing service or characteristic throws instead of returning
	 * null, and a malformed UUID string makes UUID.fromString throw IllegalArgumentException.
	 */
	protected BluetoothGattCharacteristic findCharacteristic(String serviceUuid,
			String charactUuid) throws IOException {
		synchronized (lock) {
			if (btGatt == null) {
				throw new IOException("Not connected");
			} else if (!connectionInitialized) {
				throw new IOException("Connection not initialized");
			}
			BluetoothGattService service = btGatt.getService(UUID.fromString(serviceUuid));
			if (service == null) {
				throw new IOException("Service " + serviceUuid + " not found");
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(
					UUID.fromString(charactUuid));
			if (characteristic == null) {
				throw new IOException("Characteristic " + charactUuid +
						" not found in service " + serviceUuid);
			}
			return characteristic;
		}
	}

	private void handleBluetoothEvent(Intent intent) {
		String action = intent.getAction();
		if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			handleBluetoothStateChanged(intent);
		}
	}

	private void handleBluetoothStateChanged(Intent intent) {
		// A missing extra counts as STATE_OFF, and only STATE_ON counts as enabled, so
		// STATE_TURNING_OFF already stops the connection.
		int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
				BluetoothAdapter.STATE_OFF);
		boolean enabled = (state == BluetoothAdapter.STATE_ON);
		setBluetoothEnabled(enabled);
	}

	private void setBluetoothEnabled(boolean enabled) {
		synchronized (lock) {
			if (stopped) return;
			if (btEnabled == enabled) return;
			btEnabled = enabled;
			if (enabled) {
				logger.info("Bluetooth enabled");
			} else {
				logger.info("Bluetooth disabled");
			}
			if (enabled) {
				startConnection();
			} else {
				stopConnection();
			}
		}
	}

	/**
	 * Starts a scan for the sensor and arms the connect time-out, but only from DISCONNECTED, so a
	 * call while connecting or connected does nothing. The time-out runs at an absolute time, e.g.
	 * a start at t=0 fires at t=10000 ms.
	 */
	private void startConnection() {
		synchronized (lock) {
			if (stopped) return;
			if (!btEnabled) return;
			// A null state, meaning none is recorded for the sensor, also blocks the start because
			// it isn't DISCONNECTED.
			if (getSensorState() != SensorConnectionState.State.DISCONNECTED) return;
			setSensorState(SensorConnectionState.State.CONNECTING);
			long now = System.currentTimeMillis();
			long endTime = now + CONNECT_TIME_OUT;
			DateTime endDateTime = new DateTime(endTime);
			connectTimeOutTaskId = scheduler.generateTaskId();
			scheduler.scheduleTask(context, new ConnectTimeOutTask(endDateTime),
					connectTimeOutTaskId);
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					BLESensorTask.this.onBtScanResult(callbackType, result);
				}

				@Override
				public void onScanFailed(int errorCode) {
					BLESensorTask.this.onBtScanFailed(errorCode);
				}
			};
			// Clearing the log times lets each device be logged again on its first sighting in
			// this scan.
			scanLogTimes.clear();
			logger.info("Searching sensor " + getSensorLogId() + " ...");
			@SuppressLint("MissingPermission")
			BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
			scanner.startScan(scanCallback);
		}
	}

	/**
	 * Tears down whatever stage the connection is in. DISCONNECTED is published and onDisconnected
	 * called only if another state was published; then the GATT is closed, a running scan stopped,
	 * the time-out cancelled, and the running job and every queued job failed with an IOException.
	 * Repeated calls find nothing left to release.
	 */
	private void stopConnection() {
		synchronized (lock) {
			if (getSensorState() != SensorConnectionState.State.DISCONNECTED) {
				setSensorState(SensorConnectionState.State.DISCONNECTED);
				logger.info("Disconnected from sensor " + getSensorLogId());
				onDisconnected();
			}
			connected = false;
			connectionInitialized = false;
			failedServices.clear();
			if (btGatt != null) {
				logger.info("Close Bluetooth connection with sensor " + getSensorLogId());
				// After this btGatt is null, so callbacks still arriving from the closed GATT fail
				// the identity checks and are dropped.
				btGatt.disconnect();
				btGatt.close();
				btGatt = null;
			}
			if (scanCallback != null) {
				//noinspection MissingPermission
				BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
				// getBluetoothLeScanner returns null while Bluetooth is off, which is the case
				// when this runs from setBluetoothEnabled(false).
				if (scanner != null) scanner.stopScan(scanCallback);
				scanCallback = null;
				scanLogTimes.clear();
			}
			if (connectTimeOutTaskId != null) {
				scheduler.cancelTask(context, connectTimeOutTaskId);
				connectTimeOutTaskId = null;
			}
			if (currentSensorJob != null) {
				currentSensorJob.onException(new IOException("Sensor disconnected"));
				currentSensorJob = null;
			}
			while (!sensorJobs.isEmpty()) {
				BLESensorJob job = sensorJobs.remove(0);
				job.onException(new IOException("Sensor disconnected"));
			}
		}
	}

	/**
	 * Runs on the scanner's callback thread. Logs each seen address at most once a minute and
	 * hands a device matching getMacAddress to the handler thread, where scanning stops and the
	 * connection starts.
	 */
	private void onBtScanResult(int callbackType, ScanResult result) {
		if (result == null) return;

		BluetoothDevice device = result.getDevice();
		if (device == null) return;

		synchronized (lock) {
			if (scanCallback == null) return;

			long now = System.currentTimeMillis();
			String address = device.getAddress().toLowerCase();
			// Example: an address logged at t=0 is logged again only by a result after t=60000 ms;
			// results in between change nothing.
			if (!scanLogTimes.containsKey(address) ||
					scanLogTimes.get(address) < now - 60*1000) {
				scanLogTimes.put(address, now);
				logger.info("Found sensor: address = " + address + ", name = " +
						device.getName());
			}
		}

		// This check runs outside the lock, so several results can post onScanDeviceFound; the
		// scanCallback check there lets only the first one connect.
		if (device.getAddress().equalsIgnoreCase(getMacAddress())) {
			handler.post(() -> BLESensorTask.this.onScanDeviceFound(device));
		}
	}

	/**
	 * Only logs the failure; the scan isn't restarted here, so a failed scan ends through the
	 * connect time-out and its reconnect.
	 */
	private void onBtScanFailed(int errorCode) {
		Logger logger = AppComponents.getLogger(getClass().getSimpleName());
		logger.info("Bluetooth scan failed: " + ReflectionUtils.findConstantInt(ScanCallback.class,
				"SCAN_FAILED_", errorCode));
	}

	/**
	 * Stops the scan and connects to the found device. If the device reports specs whose JSON
	 * differs from the stored specs, the sensor is re-linked with the new specs and this task
	 * cancels itself instead of connecting.
	 */
	@MainThread
	private void onScanDeviceFound(BluetoothDevice device) {
		synchronized (lock) {
			if (scanCallback == null) return;
			//noinspection MissingPermission
			btAdapter.getBluetoothLeScanner().stopScan(scanCallback);
			scanCallback = null;
			scanLogTimes.clear();
			Map<String,String> currentSensorSpecs = getSensorSpecs(device);
			String currentSensorSpecsStr = JsonMapper.generate(currentSensorSpecs);
			// Plain string equality between generated and stored JSON; a null stored value never
			// matches.
			if (!currentSensorSpecsStr.equals(sensor.getSensorSpecs())) {
				LinkedSensorSaver sensorSaver = new LinkedSensorSaver(context);
				sensorSaver.linkSensor(sensor.getSensor(), currentSensorSpecsStr, null);
				cancel(context);
				return;
			}
			logger.info("Connecting to sensor " + getSensorLogId() + " ...");
			// From API 23 the LE transport is requested explicitly; older versions use the
			// three-argument connectGatt. autoConnect is false in both, so Android attempts a
			// direct connection.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				@SuppressLint("MissingPermission")
				BluetoothGatt btGatt = connectSdk23(device);
				this.btGatt = btGatt;
			} else {
				@SuppressLint("MissingPermission")
				BluetoothGatt btGatt = device.connectGatt(context, false,
						new ConnectionCallback());
				this.btGatt = btGatt;
			}
		}
	}

	@RequiresApi(23)
	private BluetoothGatt connectSdk23(@NonNull BluetoothDevice device) {
		//noinspection MissingPermission
		return device.connectGatt(context, false, new ConnectionCallback(),
				BluetoothDevice.TRANSPORT_LE);
	}

	/**
	 * Called from ConnectTimeOutTask. A null id means initialization or teardown already cancelled
	 * the time-out, so a late firing is ignored.
	 */
	private void onConnectTimeOut() {
		synchronized (lock) {
			if (connectTimeOutTaskId == null) return;
			logger.info("Connection time-out for sensor " + getSensorLogId());
			reconnectOnError();
		}
	}

	/**
	 * Only one job runs at a time. This runs after a job is posted and after each read or write
	 * completes. The job is requested outside the lock. A request that throws fails that job,
	 * clears currentSensorJob and moves on to the next job.
	 */
	private void runNextJob(BluetoothGatt btGatt) {
		BLESensorJob job;
		synchronized (lock) {
			// A job posted for a GATT that has since been replaced is not started.
			if (this.btGatt != btGatt) return;
			if (currentSensorJob != null) return;
			if (sensorJobs.isEmpty()) return;
			job = sensorJobs.remove(0);
			currentSensorJob = job;
		}
		try {
			job.requestJob(this);
		} catch (IOException e) {
			synchronized (lock) {
				if (currentSensorJob == job) currentSensorJob = null;
			}
			job.onException(e);
			// Recursion moves on to the next queued job; each failing request adds one stack
			// level.
			runNextJob(btGatt);
		}
	}

	/**
	 * Queues a job and starts it if none is running. Before the connection is initialized the job
	 * fails at once with an IOException instead of waiting. The GATT is captured under the lock,
	 * so runNextJob checks against the connection the job was queued for.
	 */
	@MainThread
	protected void postJob(BLESensorJob sensorJob) {
		BluetoothGatt btGatt;
		synchronized (lock) {
			if (!connected) {
				sensorJob.onException(new IOException("Disconnected"));
				return;
			}
			if (!connectionInitialized) {
				sensorJob.onException(new IOException("Connection not initialized"));
				return;
			}
			btGatt = this.btGatt;
			sensorJobs.add(sensorJob);
		}
		runNextJob(btGatt);
	}

	@MainThread
	@SuppressLint("MissingPermission")
	private void onConnectionStateChange(BluetoothGatt btGatt, int status, int newState) {
		synchronized (lock) {
			if (this.btGatt != btGatt) return;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.error("Error in connection state change in sensor " +
						getSensorLogId() + ": " + ReflectionUtils.findConstantInt(
								BluetoothGatt.class, "GATT_", status));
				reconnectOnError();
				return;
			}
			boolean newConnected = (newState == BluetoothProfile.STATE_CONNECTED);
			if (connected == newConnected) return;
			connected = newConnected;
			if (connected) {
				logger.info("Connected to sensor " + getSensorLogId());
			} else {
				failedServices.clear();
			}
			if (connected) {
				reconnecting = false;
				if (!this.btGatt.discoverServices()) {
					logger.error("Can't discover services in sensor " + getSensorLogId());
					reconnectOnError();
				}
			} else {
				if (!reconnecting) reconnect(0);
			}
		}
	}

	@MainThread
	@SuppressLint("MissingPermission")
	private void onServicesDiscovered(BluetoothGatt btGatt, int status) {
		synchronized (lock) {
			if (this.btGatt != btGatt) return;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.error("Can't discover services in sensor " + getSensorLogId() + ": " +
						ReflectionUtils.findConstantInt(BluetoothGatt.class, "GATT_", status));
				reconnectOnError();
				return;
			}
			logger.info("Discovered services on sensor " + getSensorLogId());
			configServiceQueue.clear();
			configServiceQueue.addAll(getConfigServiceSpecs());
			configNextService(btGatt);
		}
	}

	@SuppressLint("MissingPermission")
	private void configNextService(BluetoothGatt btGatt) {
		synchronized (lock) {
			if (this.btGatt != btGatt) return;
			if (configServiceQueue.isEmpty()) {
				currentConfigServiceSpec = null;
				currentConfigService = null;
				setConnectionInitialized(btGatt, new ArrayList<>(failedServices));
				return;
			}
			currentConfigServiceSpec = configServiceQueue.remove(0);
			currentConfigService = this.btGatt.getService(
					UUID.fromString(currentConfigServiceSpec.getServiceUuid()));
			if (currentConfigService == null) {
				logger.error("Service \"{}\" ({}) not found in sensor {}",
						currentConfigServiceSpec.getServiceLogName(),
						currentConfigServiceSpec.getServiceUuid(), getSensorLogId());
				onConfigServiceError(btGatt);
				return;
			}
			configCharactQueue.clear();
			configCharactQueue.addAll(currentConfigServiceSpec.getNotifyCharacteristics());
			currentConfigCharactIsNotify = true;
			configNextCharact(btGatt);
		}
	}

	@SuppressLint("MissingPermission")
	private void configNextCharact(BluetoothGatt btGatt) {
		synchronized (lock) {
			if (this.btGatt != btGatt) return;
			// Switches once from the notify list to the indicate list; afterwards the flag is
			// false, which prevents a second append and selects the indication value and log text.
			if (configCharactQueue.isEmpty() && currentConfigCharactIsNotify) {
				configCharactQueue.addAll(
						currentConfigServiceSpec.getIndicateCharacteristics());
				currentConfigCharactIsNotify = false;
			}
			if (configCharactQueue.isEmpty()) {
				currentConfigCharactLog = null;
				configNextService(btGatt);
				return;
			}
			CharacteristicSpec charactSpec = configCharactQueue.remove(0);
			BluetoothGattCharacteristic characteristic =
					currentConfigService.getCharacteristic(UUID.fromString(
							charactSpec.getCharactUuid()));
			currentConfigCharactLog = String.format("\"%s\" (%s) in service \"%s\" (%s) in sensor %s",
					charactSpec.getCharactLogName(), charactSpec.getCharactUuid(),
					currentConfigServiceSpec.getServiceLogName(),
					currentConfigServiceSpec.getServiceUuid(), getSensorLogId());
			if (characteristic == null) {
				logger.error("Characteristic not found: " + currentConfigCharactLog);
				onConfigServiceError(btGatt);
				return;
			}
			// setCharacteristicNotification only enables local delivery of changes; the descriptor
			// write below asks the sensor itself to send them.
			if (!this.btGatt.setCharacteristicNotification(characteristic, true)) {
				logger.error("Can't enable notification on characteristic " +
						currentConfigCharactLog);
				onConfigServiceError(btGatt);
				return;
			}
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
					UUID.fromString(CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR));
			if (descriptor == null) {
				logger.error("Client Characteristic Configuration Descriptor (" +
						CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR + ") not found in " +
						"characteristic " + currentConfigCharactLog);
				onConfigServiceError(btGatt);
				return;
			}
			if (!descriptor.setValue(currentConfigCharactIsNotify ?
					BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
					BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
				logger.error("Can't set enable {} value in Client Characteristic Configuration " +
						"Descriptor ({}) in characteristic {}",
						currentConfigCharactIsNotify ? "notification" : "indication",
						CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR, currentConfigCharactLog);
				onConfigServiceError(btGatt);
				return;
			}
			//noinspection MissingPermission
			this.btGatt.writeDescriptor(descriptor);
		}
	}

	/**
	 * Takes no lock of its own; each caller already holds it. For a non-required service the rest
	 * of its characteristics are skipped, because configNextService replaces the characteristic
	 * queue.
	 */
	private void onConfigServiceError(BluetoothGatt btGatt) {
		if (currentConfigServiceSpec.isRequired()) {
			reconnectOnError();
		} else {
			failedServices.add(currentConfigServiceSpec);
			configNextService(btGatt);
		}
	}

	/**
	 * Completion of the descriptor write started in configNextCharact. The step is identified by
	 * the shared configuration fields rather than by the descriptor argument; a failure counts
	 * against the current service and success moves to the next characteristic.
	 */
	@MainThread
	@SuppressLint("MissingPermission")
	private void onDescriptorWrite(BluetoothGatt btGatt, BluetoothGattDescriptor descriptor,
			int status) {
		synchronized (lock) {
			if (this.btGatt != btGatt) return;
			if (status != BluetoothGatt.GATT_SUCCESS) {
				logger.error("Can't write Client Characteristic Configuration Descriptor (" +
						CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR + ") in " +
						"characteristic " + currentConfigCharactLog + ": " +
						ReflectionUtils.findConstantInt(BluetoothGatt.class, "GATT_", status));
				onConfigServiceError(btGatt);
				return;
			}
			logger.info("Enabled {} on characteristic {}",
					(currentConfigCharactIsNotify ? "notification" : "indication"),
					currentConfigCharactLog);
			configNextCharact(btGatt);
		}
	}

	/**
	 * Marks the connection usable for jobs and cancels the connect time-out. The published state
	 * and onConnected run after the lock is released, so the subclass callback executes without
	 * holding the lock.
	 */
	private void setConnectionInitialized(BluetoothGatt btGatt, List<ServiceSpec> failedServices) {
		synchronized (lock) {
			if (this.btGatt != btGatt) return;
			connectionInitialized = true;
			if (connectTimeOutTaskId != null) {
				scheduler.cancelTask(context, connectTimeOutTaskId);
				connectTimeOutTaskId = null;
			}
			logger.info("Initialized connection with sensor " + getSensorLogId());
		}
		setSensorState(SensorConnectionState.State.CONNECTED);
		onConnected(btGatt, failedServices);
	}

	/**
	 * Also open to subclasses to force a teardown and a reconnect after
	 * RECONNECT_AFTER_ERROR_DELAY.
	 */
	protected void reconnectOnError() {
		reconnect(RECONNECT_AFTER_ERROR_DELAY);
	}

	/**
	 * Tears the connection down and starts again, immediately for a zero or negative delay,
	 * otherwise through a scheduled ReconnectTask. Does nothing once stopped or while Bluetooth is
	 * off, since setBluetoothEnabled restarts the connection when the adapter comes back.
	 */
	private void reconnect(int delayMillis) {
		synchronized (lock) {
			if (stopped) return;
			if (!btEnabled) return;
			reconnecting = true;
			stopConnection();
			if (delayMillis <= 0) {
				startConnection();
			} else {
				TaskScheduler scheduler = AppComponents.get(TaskScheduler.class);
				DateTime startTime = new DateTime(System.currentTimeMillis() + delayMillis);
				String taskId = scheduler.generateTaskId();
				scheduledTaskIds.add(taskId);
				scheduler.scheduleTask(context, new ReconnectTask(startTime), taskId);
			}
		}
	}

	/**
	 * Asks the subclass for a message and publishes sensor, state and message through a new
	 * SensorConnectionManager.
	 */
	private void setSensorState(SensorConnectionState.State state) {
		String message = getConnectionStateMessage(state);
		SensorConnectionState newState = new SensorConnectionState(sensor, state, message);
		SensorConnectionManager manager = new SensorConnectionManager(context);
		manager.setSensorState(newState);
	}

	private void clearSensorState() {
		SensorConnectionManager manager = new SensorConnectionManager(context);
		manager.clearSensorState(sensor);
	}

	/**
	 * Returns null when AppState holds no state for the sensor.
	 */
	private SensorConnectionState.State getSensorState() {
		AppState appState = AppState.getInstance();
		SensorConnectionState state = appState.getSensorConnectionState(sensor.getSensor());
		return ((state == null) ? null : state.getState());
	}

	/**
	 * One-shot task at an absolute UTC time; when run it drops its id from scheduledTaskIds and
	 * starts scanning, unless the task was stopped meanwhile.
	 */
	private class ReconnectTask extends AbstractScheduledTask {
		public ReconnectTask(DateTime startTime) {
			setSchedule(new TaskSchedule.UtcTime(startTime, false));
		}

		@Override
		public String getName() {
			return "BLESensorTask." + getClass().getSimpleName();
		}

		@Override
		public void run(Object context, String taskId, DateTime actualTime,
				ScheduleParams actualScheduleParams) {
			synchronized (lock) {
				if (stopped) return;
				scheduledTaskIds.remove(taskId);
				startConnection();
			}
		}
	}

	/**
	 * One-shot task at the end of the connect window; onConnectTimeOut decides whether it still
	 * applies.
	 */
	private class ConnectTimeOutTask extends AbstractScheduledTask {
		public ConnectTimeOutTask(DateTime startTime) {
			setSchedule(new TaskSchedule.UtcTime(startTime, false));
		}

		@Override
		public String getName() {
			return "BLESensorTask." + getClass().getSimpleName();
		}

		@Override
		public void run(Object context, String taskId, DateTime actualTime,
				ScheduleParams actualScheduleParams) {
			onConnectTimeOut();
		}
	}

	/**
	 * Receives GATT events on a thread chosen by Android and re-posts each to the handler, so they
	 * are processed on the handler's thread in arrival order.
	 */
	private class ConnectionCallback extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			handler.post(() -> BLESensorTask.this.onConnectionStateChange(gatt, status, newState));
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			handler.post(() -> BLESensorTask.this.onServicesDiscovered(gatt, status));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Change notifications skip the GATT identity check and the lock and go straight to
			// the subclass hook.
			handler.post(() -> BLESensorTask.this.onCharacteristicChanged(characteristic));
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			handler.post(() -> onCharacteristicReadUi(gatt, characteristic, status));
		}

		/**
		 * A failed read fails the current job and reconnects, which also ends the job chain. A
		 * successful read calls the subclass hook, completes the current job with the
		 * characteristic, then starts the next queued job outside the lock.
		 */
		@MainThread
		private void onCharacteristicReadUi(BluetoothGatt btGatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (lock) {
				if (BLESensorTask.this.btGatt != btGatt) return;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					String error = String.format("Can't read characteristic %s in sensor %s: %s",
							characteristic.getUuid(), getSensorLogId(),
							ReflectionUtils.findConstantInt(BluetoothGatt.class, "GATT_", status));
					logger.error(error);
					if (currentSensorJob != null) {
						currentSensorJob.onException(new IOException(error));
						currentSensorJob = null;
					}
					reconnectOnError();
					return;
				}
				BLESensorTask.this.onCharacteristicRead(characteristic);
				if (currentSensorJob != null) {
					currentSensorJob.onComplete(characteristic);
					currentSensorJob = null;
				}
			}
			runNextJob(btGatt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			handler.post(() -> onCharacteristicWriteUi(gatt, characteristic, status));
		}

		/**
		 * Mirrors onCharacteristicReadUi for writes: failure fails the job and reconnects, success
		 * calls the hook, completes the job and starts the next one.
		 */
		@MainThread
		private void onCharacteristicWriteUi(BluetoothGatt btGatt,
				BluetoothGattCharacteristic characteristic, int status) {
			synchronized (lock) {
				if (BLESensorTask.this.btGatt != btGatt) return;
				if (status != BluetoothGatt.GATT_SUCCESS) {
					String error = String.format("Can't write characteristic %s in sensor %s: %s",
							characteristic.getUuid(), getSensorLogId(),
							ReflectionUtils.findConstantInt(
									BluetoothGatt.class, "GATT_", status));
					logger.error(error);
					if (currentSensorJob != null) {
						currentSensorJob.onException(new IOException(error));
						currentSensorJob = null;
					}
					reconnectOnError();
					return;
				}
				BLESensorTask.this.onCharacteristicWrite(characteristic);
				if (currentSensorJob != null) {
					currentSensorJob.onComplete(characteristic);
					currentSensorJob = null;
				}
			}
			runNextJob(btGatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			handler.post(() -> BLESensorTask.this.onDescriptorWrite(gatt, descriptor, status));
		}
	}

	/**
	 * Hooks with empty bodies that subclasses override to handle notified, read or written values;
	 * all run on the handler thread, and the read and write hooks run while the lock is held.
	 */
	protected void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
	}

	protected void onCharacteristicRead(BluetoothGattCharacteristic characteristic) {
	}

	protected void onCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
	}
}
