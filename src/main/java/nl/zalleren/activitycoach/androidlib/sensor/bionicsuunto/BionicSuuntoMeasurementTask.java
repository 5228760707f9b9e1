/*
 * Connects to a Bluetooth LE watch and reads its step count, battery, heart rate and status
 * characteristics. It turns these into session start/stop events and per-minute and per-day step
 * samples in the project's local sample database. Step and status notifications wait in
 * postInitJobs until both initial values are read and the stored session state matches the watch
 * status; after that they apply at once. Step increments collect in stepsUpdates and are flushed
 * to the database about once a minute, and also just before a stored stop event is followed up.
 * After a stop, the session's minute samples are read back and posted to the Bionic API, with all
 * database and network work running as jobs on dbJobRunner.
 */
package nl.zalleren.activitycoach.androidlib.sensor.bionicsuunto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.SerialJobRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.schedule.R2D2ClientJob;
import nl.zalleren.activitycoach.androidlib.sensor.BLESensorJob;
import nl.zalleren.activitycoach.androidlib.sensor.BLESensorTask;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.activitycoach.androidlib.service.SensorConnectionManager;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.project.bionic.BionicProjectLink;
import nl.zalleren.r2d2.client.project.bionic.api.BionicApi;
import nl.zalleren.r2d2.client.project.bionic.api.BionicCategory;
import nl.zalleren.r2d2.client.project.bionic.api.BionicDataObject;
import nl.zalleren.r2d2.client.project.bionic.api.BionicEvent;
import nl.zalleren.r2d2.client.project.bionic.api.BionicTask;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoEventSample;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoEventTable;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoStepsDayTable;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoStepsMinuteTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.slf4j.Logger;

/**
 * The base task drives onConnected, onCharacteristicChanged and onDisconnected, and cancel ends
 * all further work. Per-connection fields are reset on disconnect, but queued stepsUpdates survive
 * a reconnect and are still flushed.
 */
public class BionicSuuntoMeasurementTask extends BLESensorTask {
	/**
	 * Notifications are matched against these characteristic UUIDs case-insensitively in
	 * onCharacteristicChanged.
	 */
	private final static String STEP_COUNT_SERVICE =
			"e07db7ef-df1b-453e-9a6c-5d32acfe785d";
	private final static String STEP_COUNT_CHARACTERISTIC =
			"92490d4f-8815-4f7b-bd77-6eda378c43fa";

	private final static String BATTERY_SERVICE =
			"0000180f-0000-1000-8000-00805f9b34fb";
	private final static String BATTERY_LEVEL_CHARACTERISTIC =
			"00002a19-0000-1000-8000-00805f9b34fb";

	private final static String HEART_RATE_SERVICE =
			"0000180d-0000-1000-8000-00805f9b34fb";
	private final static String HEART_RATE_MEASUREMENT_CHARACTERISTIC =
			"00002a37-0000-1000-8000-00805f9b34fb";

	private final static String STATUS_SERVICE =
			"6e93e6ae-d41e-4b2b-9b9b-57017a6b7a5c";
	private final static String STATUS_CHARACTERISTIC =
			"decac10e-84fa-45ba-afb9-2ebac0376268";

	/**
	 * Static, so one monitor is shared by every instance; it only guards the stopped check-and-set
	 * in cancel.
	 */
	private final static Object LOCK = new Object();

	private Context context;
	private String project;
	private String user;
	private String token;
	private String r2d2BaseUrl;
	private Logger logger;
	/**
	 * Set once by cancel; callbacks and the timer reschedule check it so no new work starts after
	 * cancellation.
	 */
	private boolean stopped = false;
	/**
	 * True between onConnected and onDisconnected; callbacks that arrive outside that window are
	 * dropped.
	 */
	private boolean connected = false;
	private String macAddress;
	private SerialJobRunner dbJobRunner;
	/**
	 * Last step counter read from the watch: null until the initial read, and advanced only when a
	 * positive increment is recorded.
	 */
	private Integer lastSteps = null;
	/**
	 * Last status string from the watch; a case-insensitive "start" means a session is active.
	 * Null until the initial read.
	 */
	private String lastStatus = null;
	/**
	 * Ensures the initial database reconciliation is posted only once per connection.
	 */
	private boolean readInitValuesComplete = false;
	/**
	 * Step and status changes that arrive before initComplete, replayed in arrival order by
	 * onUpdateInitialValues.
	 */
	private List<Runnable> postInitJobs = new ArrayList<>();
	private boolean initComplete = false;
	/**
	 * Step increments not yet written to the database; entries leave only after a flush job that
	 * included them succeeds, so a failed batch is retried.
	 */
	private List<StepsUpdate> stepsUpdates = new ArrayList<>();
	/**
	 * One-shot timer for the next steps flush, replaced on every reschedule.
	 */
	private Timer timer = null;

	public BionicSuuntoMeasurementTask(Context context, LinkedSensor sensor) {
		super(context, sensor);
		this.context = context;

		MobileAppConfig config = MobileAppConfig.getInstance();
		r2d2BaseUrl = config.getR2D2BaseUrl();

		AppState appState = AppState.getInstance();
		project = appState.getProject().getCode();
		user = appState.getUserid();
		token = appState.getToken();
		
		logger = AppComponents.getLogger(getClass().getSimpleName());

		Map<String,String> specs =
				BionicSuuntoSensorUI.getSensorSpecs(sensor);
		// The sensor specs must contain mac_address, otherwise toLowerCase throws a
		// NullPointerException; the address is kept in lower case.
		macAddress = specs.get("mac_address");
		macAddress = macAddress.toLowerCase();

		// All database work and the Bionic upload run as jobs on this runner, which cancel clears.
		dbJobRunner = new AndroidSerialJobRunner();
	}

	@Override
	public void cancel(Object context) {
		// The stopped flag makes cancel idempotent: a second call returns before touching the
		// runner or timer again.
		super.cancel(context);

		synchronized (LOCK) {
			if (stopped) return;
			stopped = true;
			dbJobRunner.cancelJobs();
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	@Override
	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public Map<String,String> getSensorSpecs(BluetoothDevice device) {
		return BionicSuuntoSensorUI.getSensorSpecs(device);
	}

	/**
	 * Battery, heart rate and step count are marked not required; the status spec is the only one
	 * left without setRequired(false). Each spec requests notifications on its single
	 * characteristic.
	 */
	@Override
	protected List<ServiceSpec> getConfigServiceSpecs() {
		List<ServiceSpec> serviceSpecs = new ArrayList<>();

		ServiceSpec batterySpec = new ServiceSpec("Battery Service",
				BATTERY_SERVICE);
		batterySpec.addNotifyCharacteristic("Battery Level",
				BATTERY_LEVEL_CHARACTERISTIC);
		batterySpec.setRequired(false);
		serviceSpecs.add(batterySpec);

		ServiceSpec heartRateSpec = new ServiceSpec("Heart Rate Service",
				HEART_RATE_SERVICE);
		heartRateSpec.addNotifyCharacteristic(
				"Heart Rate Measurement Characteristic",
				HEART_RATE_MEASUREMENT_CHARACTERISTIC);
		heartRateSpec.setRequired(false);
		serviceSpecs.add(heartRateSpec);

		ServiceSpec stepCountSpec = new ServiceSpec("Step Count Service",
				STEP_COUNT_SERVICE);
		stepCountSpec.addNotifyCharacteristic("Step Count",
				STEP_COUNT_CHARACTERISTIC);
		stepCountSpec.setRequired(false);
		serviceSpecs.add(stepCountSpec);

		ServiceSpec statusSpec = new ServiceSpec("Status Service",
				STATUS_SERVICE);
		statusSpec.addNotifyCharacteristic("Status", STATUS_CHARACTERISTIC);
		serviceSpecs.add(statusSpec);

		return serviceSpecs;
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	@Override
	protected String getConnectionStateMessage(
			SensorConnectionState.State state) {
		// The key is the state name in lower case, so a state named CONNECTED looks up
		// smartwatch_sensor_state_connected.
		return I18n.ts(context, "smartwatch_sensor_state_" +
				state.toString().toLowerCase());
	}

	/**
	 * Marks the task connected, reports the listed services on the sensor, posts the initial reads
	 * and starts the flush timer.
	 */
	@Override
	protected void onConnected(final BluetoothGatt gatt,
			List<ServiceSpec> services) {
		connected = true;

		SensorConnectionManager manager = new SensorConnectionManager(context);
		List<SensorConnectionState.ExtraInfo> extraInfo = new ArrayList<>();
		Drawable icon =ContextCompat.getDrawable(context, R.drawable.icon_warning);

		// Each service present in the passed list gets a warning entry and no initial read; only
		// services absent from the list are read. Heart rate never gets an initial read.
		boolean containsStepCount = containsService(STEP_COUNT_SERVICE, services);
		boolean containsHeartRate = containsService(HEART_RATE_SERVICE, services);
		boolean containsBattery = containsService(BATTERY_SERVICE, services);

		if (containsStepCount) {
			extraInfo.add(new SensorConnectionState.ExtraInfo(icon, I18n.ts(context, "project_bionic_suunto_steps_service_failed")));
		}
		if (containsHeartRate) {
			extraInfo.add(new SensorConnectionState.ExtraInfo(icon, I18n.ts(context, "project_bionic_suunto_heart_service_failed")));
		}
		if (containsBattery) {
			extraInfo.add(new SensorConnectionState.ExtraInfo(icon, I18n.ts(context, "project_bionic_suunto_battery_service_failed")));
		}
		// Extra info is set only when at least one entry was added; otherwise the sensor's
		// existing extra info is left untouched.
		if (!extraInfo.isEmpty()) {
			manager.setSensorExtraInfo(getSensor(), extraInfo);
		}

		// Initial reads are queued as BLE jobs whose completions feed the onReadInitial methods;
		// the step and status reads together gate initialization.
		if (!containsStepCount) {
			postJob(new BLESensorJob.ReadCharacteristic(STEP_COUNT_SERVICE, STEP_COUNT_CHARACTERISTIC) {
				@Override
				public void onComplete(BluetoothGattCharacteristic characteristic) {
					onReadInitialSteps(characteristic);
				}
			});
		}
		if (!containsBattery) {
			postJob(new BLESensorJob.ReadCharacteristic(BATTERY_SERVICE, BATTERY_LEVEL_CHARACTERISTIC) {
				@Override
				public void onComplete(BluetoothGattCharacteristic characteristic) {
					onReadInitialBattery(characteristic);
				}
			});
		}
		if (!containsService(STATUS_SERVICE, services)) {
			postJob(new BLESensorJob.ReadCharacteristic(STATUS_SERVICE, STATUS_CHARACTERISTIC) {
				@Override
				public void onComplete(BluetoothGattCharacteristic characteristic) {
					onReadInitialStatus(characteristic);
				}
			});
		}

		// Starts the first 60-second flush timer; later ones are scheduled when each flush job
		// ends.
		scheduleProcessStepsUpdates();
	}

	/**
	 * Case-insensitive match against each spec's service UUID; false for an empty list.
	 */
	private boolean containsService(String serviceUuid, List<ServiceSpec> specs) {
		for (ServiceSpec spec : specs) {
			if (serviceUuid.equalsIgnoreCase(spec.getServiceUuid())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces any pending timer with a one-shot run 60 seconds from now, but only while connected
	 * and not stopped. Success and failure of each flush both call this again, so flushing repeats
	 * about once a minute until disconnect or cancel.
	 */
	private void scheduleProcessStepsUpdates() {
		if (!stopped && connected) {
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					processStepsUpdates(null);
				}
			}, 60_000L);
		}
	}

	@Override
	protected void onDisconnected() {
		connected = false;
		lastSteps = null;
		lastStatus = null;
		readInitValuesComplete = false;
		postInitJobs.clear();
		initComplete = false;
	}

	/**
	 * Stores the initial counter without recording an increment, so later notifications are
	 * measured against it.
	 */
	private void onReadInitialSteps(
			BluetoothGattCharacteristic characteristic) {
		if (stopped || !connected) return;

		lastSteps = readStepCount(characteristic);
		logger.info("Initial step count: " + lastSteps);
		checkReadInitValuesComplete();
	}

	/**
	 * Battery only updates the sensor display and does not gate initialization.
	 */
	private void onReadInitialBattery(
			BluetoothGattCharacteristic characteristic) {
		if (stopped || !connected) return;

		int battery = readBatteryLevel(characteristic);
		logger.info("Initial battery level: " + battery);
		new SensorConnectionManager(context).setSensorBattery(getSensor(),
				battery);
	}

	private void onReadInitialStatus(
			BluetoothGattCharacteristic characteristic) {
		if (stopped || !connected) return;

		lastStatus = readStatus(characteristic);
		logger.info("Initial status: " + lastStatus);
		checkReadInitValuesComplete();
	}

	/**
	 * Proceeds only when both step count and status are known, and only once per connection.
	 * Example: if status arrives first, lastSteps is still null and this returns; the later step
	 * read then posts the reconciliation job with the stored status.
	 */
	private void checkReadInitValuesComplete() {
		if (readInitValuesComplete || lastSteps == null || lastStatus == null) {
			return;
		}
		readInitValuesComplete = true;
		dbJobRunner.postJob(new UpdateInitialValuesJob(lastStatus),
				new UpdateInitialValuesListener());
	}

	/**
	 * Aligns the stored session state with the watch status. It reads the user's newest event by
	 * utcTime; with none stored, only an active status writes a "start". Otherwise a new event is
	 * written only if the active flag differs: a stored "stop" and a watch status of "start"
	 * insert "start" at the current time. The job status is compared case-insensitively, the
	 * stored event exactly.
	 */
	private void runUpdateInitialValues(UpdateInitialValuesJob job,
			DatabaseConnection conn) throws DatabaseException {
		DateTime currentTime = new DateTime();
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		DatabaseCriteria selectCriteria = new DatabaseCriteria.Equal("user",
				user);
		DatabaseSort[] selectSort = new DatabaseSort[] {
			new DatabaseSort("utcTime", false)
		};
		BionicSuuntoEventTable eventTable = new BionicSuuntoEventTable();
		BionicSuuntoEventSample lastSample = db.selectOne(eventTable,
				selectCriteria, selectSort);
		boolean active = job.status.equalsIgnoreCase("start");
		if (lastSample == null) {
			if (active) {
				BionicSuuntoEventSample newSample =
						new BionicSuuntoEventSample(user, currentTime, "start");
				db.insert(eventTable.getName(), newSample);
			}
		} else {
			boolean lastActive =
					(lastSample.getEvent().equals("start"));
			if (active != lastActive) {
				BionicSuuntoEventSample newSample =
						new BionicSuuntoEventSample(user, currentTime,
								active ? "start" : "stop");
				db.insert(eventTable.getName(), newSample);
			}
		}
	}

	/**
	 * Runs after the reconciliation job succeeds, and from then on runPostInitJob executes changes
	 * directly. Buffered jobs run in queue order, so status and step changes keep their relative
	 * order. If the job fails, initComplete stays false and changes keep buffering until the next
	 * connection.
	 */
	private void onUpdateInitialValues() {
		if (stopped || !connected) return;

		initComplete = true;
		for (Runnable job : postInitJobs) {
			job.run();
		}
		postInitJobs.clear();
	}

	@Override
	protected void onCharacteristicChanged(
			BluetoothGattCharacteristic characteristic) {
		if (stopped || !connected) return;

		// Dispatches by characteristic UUID; notifications for any other characteristic are
		// ignored.
		String uuid = characteristic.getUuid().toString();
		if (uuid.equalsIgnoreCase(BATTERY_LEVEL_CHARACTERISTIC)) {
			onBatteryLevelChanged(characteristic);
		} else if (uuid.equalsIgnoreCase(HEART_RATE_MEASUREMENT_CHARACTERISTIC)) {
			onHeartRateMeasurementChanged(characteristic);
		} else if (uuid.equalsIgnoreCase(STEP_COUNT_CHARACTERISTIC)) {
			onStepCountChanged(characteristic);
		} else if (uuid.equalsIgnoreCase(STATUS_CHARACTERISTIC)) {
			onStatusChanged(characteristic);
		}
	}

	/**
	 * Battery changes go straight to the sensor state without waiting for initialization.
	 */
	private void onBatteryLevelChanged(
			BluetoothGattCharacteristic characteristic) {
		int battery = readBatteryLevel(characteristic);
		logger.info("Battery level: " + battery);
		new SensorConnectionManager(context).setSensorBattery(getSensor(),
				battery);
	}

	/**
	 * Reads an unsigned byte at offset 0 and only logs it; nothing is stored.
	 */
	private void onHeartRateMeasurementChanged(
			BluetoothGattCharacteristic characteristic) {
		Integer heartRate = characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
		logger.info("Heart rate: " + heartRate);
	}

	private void onStepCountChanged(
			BluetoothGattCharacteristic characteristic) {
		// The time is captured when the notification arrives, so a buffered update keeps its
		// original time when replayed later.
		final DateTime currentTime = new DateTime();
		final int stepCount = readStepCount(characteristic);
		logger.info("Step count: " + stepCount);
		runPostInitJob(() -> {
			updateStepCount(currentTime, stepCount);
		});
	}

	private void onStatusChanged(
			BluetoothGattCharacteristic characteristic) {
		final DateTime currentTime = new DateTime();
		final String status = readStatus(characteristic);
		logger.info("Status: " + status);
		runPostInitJob(() -> {
			updateStatus(currentTime, status);
		});
	}

	/**
	 * Unsigned 32-bit counter starting at byte offset 1 of the value.
	 */
	private Integer readStepCount(BluetoothGattCharacteristic characteristic) {
		return characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT32, 1);
	}

	/**
	 * Unsigned byte at offset 0.
	 */
	private Integer readBatteryLevel(
			BluetoothGattCharacteristic characteristic) {
		return characteristic.getIntValue(
				BluetoothGattCharacteristic.FORMAT_UINT8, 0);
	}

	/**
	 * Whole value from offset 0, decoded as a string.
	 */
	private String readStatus(BluetoothGattCharacteristic characteristic) {
		return characteristic.getStringValue(0);
	}

	/**
	 * Before initComplete the job is buffered; after it, the job runs at once on the calling
	 * thread.
	 */
	private void runPostInitJob(Runnable job) {
		if (initComplete) {
			job.run();
		} else {
			postInitJobs.add(job);
		}
	}

	/**
	 * Runs only after initialization, so lastStatus and lastSteps are non-null. Steps count only
	 * while the status is active, and a counter that did not rise, as after a reset, is ignored.
	 * Example: lastSteps 1200 and a reading of 1215 at 10:42:37 queue StepsUpdate(10:42:00, 15)
	 * and set lastSteps to 1215.
	 */
	private void updateStepCount(DateTime updateTime, int newStepCount) {
		if (!lastStatus.equalsIgnoreCase("start")) return;
		if (newStepCount <= lastSteps) {
			return;
		}
		DateTime minuteTime = updateTime.withSecondOfMinute(0)
				.withMillisOfSecond(0);
		int stepsIncrement = (newStepCount - lastSteps);
		lastSteps = newStepCount;
		stepsUpdates.add(new StepsUpdate(minuteTime, stepsIncrement));
	}

	/**
	 * Identical strings are ignored; otherwise lastStatus takes the new value, but an event is
	 * written only when the active flag flips. So "start" to "START" changes lastStatus with no
	 * event, while "start" to any other value queues a "stop" at the notification time.
	 */
	private void updateStatus(DateTime updateTime, String newStatus) {
		if (lastStatus.equals(newStatus)) {
			return;
		}
		boolean active = lastStatus.equalsIgnoreCase("start");
		boolean newActive = newStatus.equalsIgnoreCase("start");
		lastStatus = newStatus;
		if (active == newActive) {
			return;
		}
		BionicSuuntoEventSample sample =
				new BionicSuuntoEventSample(user, updateTime,
						newActive ? "start" : "stop");
		dbJobRunner.postJob(new WriteEventSampleJob(sample),
				new WriteEventSampleListener());
	}

	/**
	 * The listener reacts only after this insert succeeds.
	 */
	private void runWriteEventSample(WriteEventSampleJob job,
			DatabaseConnection conn) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		db.insert("bionic_suunto_events", job.sample);
		logger.info("Wrote event sample: " + job.sample);
	}

	private void onWriteEventSample(WriteEventSampleJob job) {
		// Start events need no follow-up and end here.
		if (job.sample.getEvent().equals("stop")) {
			// When a session stops, process all pending step updates first
			// and then write the session to the Bionic API.
			processStepsUpdates(() -> {
				writeSessionToBionicApi(job.sample);
			});
		}
	}

	/**
	 * Posts a job for a snapshot copy of the queue, so updates added while the job runs are kept
	 * for the next flush. onSuccess runs only if the job succeeds.
	 */
	private void processStepsUpdates(Runnable onSuccess) {
		logger.info("Process steps updates: " + stepsUpdates.size());
		List<StepsUpdate> queuedUpdates = new ArrayList<>(stepsUpdates);
		dbJobRunner.postJob(
				new ProcessStepsUpdatesJob(queuedUpdates, onSuccess),
				new ProcessStepsUpdatesListener());
	}

	/**
	 * Merges the snapshot by day and minute, then writes each day's samples in ascending date
	 * order.
	 */
	private void runProcessStepsUpdates(ProcessStepsUpdatesJob job,
			DatabaseConnection conn) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);
		for (DayStepsUpdates dayUpdates :
				mergeStepsUpdates(job.stepsUpdates)) {
			processDayStepsUpdates(db, dayUpdates);
		}
	}

	/**
	 * Looks up the user's newest day sample and newest minute sample within the local day, from
	 * 00:00 up to the next 00:00 by localTime. Minutes before the newest stored minute are skipped
	 * and counted nowhere. The minute equal to it is added to the stored sample, and later minutes
	 * become new samples. The day total grows by every increment that was not skipped.
	 */
	private void processDayStepsUpdates(Database db,
			DayStepsUpdates dayUpdates)
			throws DatabaseException {
		BionicSuuntoStepsDayTable stepsDayTable =
				new BionicSuuntoStepsDayTable();
		BionicSuuntoStepsMinuteTable stepsMinuteTable =
				new BionicSuuntoStepsMinuteTable();

		LocalDateTime dayStart = dayUpdates.date.toLocalDateTime(
				new LocalTime(0, 0, 0));
		LocalDateTime dayEnd = dayStart.plusDays(1);
		DatabaseCriteria selectCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						dayStart.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("localTime",
						dayEnd.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")));
		DatabaseSort[] selectSort = new DatabaseSort[] {
			new DatabaseSort("utcTime", false)
		};

		IntSample daySample = db.selectOne(stepsDayTable, selectCriteria,
				selectSort);
		IntSample newDaySample = null;
		if (daySample == null) {
			DateTime zeroTime = dayUpdates.date.toDateTimeAtStartOfDay();
			newDaySample = new IntSample(user, zeroTime, 0);
		}

		// Example: newest stored minute 10:41 with 20 steps, merged updates 10:40 +5, 10:41 +3 and
		// 10:43 +7. The 10:40 update is skipped, 10:41 becomes 23, a new 10:43 sample of 7 is
		// added, and the day total rises by 10.
		IntSample updatedMinuteSample = null;
		IntSample minuteSample = db.selectOne(stepsMinuteTable,
				selectCriteria, selectSort);
		DateTime lastMinuteTime =
				(minuteSample == null ? null : minuteSample.toDateTime());
		int totalStepsIncrement = 0;
		// minuteUpdates is ascending with one entry per minute, so at most one update can match
		// lastMinuteTime and this holds that update's increment.
		int updatedMinuteIncrement = 0;
		List<IntSample> newMinuteSamples = new ArrayList<>();
		for (StepsUpdate stepsUpdate : dayUpdates.minuteUpdates) {
			if (lastMinuteTime == null ||
					!stepsUpdate.minuteTime.isBefore(lastMinuteTime)) {
				if (lastMinuteTime != null &&
						stepsUpdate.minuteTime.isEqual(lastMinuteTime)) {
					minuteSample.setValue(minuteSample.getValue() +
							stepsUpdate.stepsIncrement);
					updatedMinuteIncrement = stepsUpdate.stepsIncrement;
					updatedMinuteSample = minuteSample;
				} else {
					newMinuteSamples.add(new IntSample(user,
							stepsUpdate.minuteTime, stepsUpdate.stepsIncrement));
				}
				totalStepsIncrement += stepsUpdate.stepsIncrement;
			}
		}

		// A missing day sample is inserted at the local start of the day even when every update
		// was skipped and the total is 0.
		if (daySample == null) {
			newDaySample.setValue(totalStepsIncrement);
			db.insert(stepsDayTable.getName(), newDaySample);
			logger.info(String.format("Updated steps for day %s: added %s " +
					"steps", newDaySample.toLocalDateTime().toLocalDate()
					.toString("yyyy-MM-dd"), totalStepsIncrement) +
					": " + newDaySample);
		} else {
			daySample.setValue(daySample.getValue() + totalStepsIncrement);
			db.update(stepsDayTable.getName(), daySample);
			logger.info(String.format("Updated day steps: added %s steps",
					totalStepsIncrement) + ": " + daySample);
		}

		if (updatedMinuteSample != null) {
			db.update(stepsMinuteTable.getName(), updatedMinuteSample);
			logger.info(String.format("Updated steps for minute %s: added %s " +
					"steps", updatedMinuteSample.toDateTime().toString(
							"yyyy-MM-dd'T'HH:mm:ss"),
					updatedMinuteIncrement) + ": " + updatedMinuteSample);
		}

		// New minutes go in as one batched insert.
		if (!newMinuteSamples.isEmpty()) {
			db.insert(stepsMinuteTable.getName(), newMinuteSamples);
		}
		for (IntSample sample : newMinuteSamples) {
			logger.info(String.format("Updated steps for minute %s: added %s " +
					"steps", sample.toDateTime().toString(
							"yyyy-MM-dd'T'HH:mm:ssZZ"),
					sample.getValue()) + ": " + sample);
		}
	}

	/**
	 * Groups updates by the local date of their minute and sums increments per minute into fresh
	 * StepsUpdate objects, skipping zero increments; days and minutes come out ascending. The
	 * input objects are not changed, so removeAll can still find them by identity. Example:
	 * (10:42, +15), (10:41, +4), (10:42, +3) on one day give [10:41 +4, 10:42 +18].
	 */
	private List<DayStepsUpdates> mergeStepsUpdates(
			List<StepsUpdate> stepsUpdates) {
		List<DayStepsUpdates> result = new ArrayList<>();
		for (StepsUpdate stepsUpdate : stepsUpdates) {
			if (stepsUpdate.stepsIncrement == 0) continue;
			DayStepsUpdates dayUpdates = getDayStepsUpdates(
					stepsUpdate.minuteTime.toLocalDate(), result);
			StepsUpdate minuteUpdate = getMinuteStepsUpdate(dayUpdates,
					stepsUpdate.minuteTime);
			minuteUpdate.stepsIncrement += stepsUpdate.stepsIncrement;
		}
		return result;
	}

	/**
	 * Returns the entry for the date, inserting a new one before the first later date to keep the
	 * list ascending, or appending it when no date is later.
	 */
	private DayStepsUpdates getDayStepsUpdates(LocalDate date,
			List<DayStepsUpdates> dayUpdatesList) {
		for (int i=0; i<dayUpdatesList.size(); i++) {
			DayStepsUpdates dayUpdates = dayUpdatesList.get(i);
			if (date.isEqual(dayUpdates.date)) {
				return dayUpdates;
			}
			if (date.isBefore(dayUpdates.date)) {
				DayStepsUpdates dayUpdates2 = new DayStepsUpdates(date);
				dayUpdatesList.add(i, dayUpdates2);
				return dayUpdates2;
			}
		}
		DayStepsUpdates result = new DayStepsUpdates(date);
		dayUpdatesList.add(result);
		return result;
	}

	/**
	 * Same sorted find-or-insert as getDayStepsUpdates, per minute; new entries start at 0 so the
	 * caller's addition yields the sum.
	 */
	private StepsUpdate getMinuteStepsUpdate(DayStepsUpdates dayUpdates,
			DateTime minuteTime) {
		for (int i=0; i<dayUpdates.minuteUpdates.size(); i++) {
			StepsUpdate minuteUpdate = dayUpdates.minuteUpdates.get(i);
			if (minuteTime.isEqual(minuteUpdate.minuteTime)) {
				return minuteUpdate;
			}
			if (minuteTime.isBefore(minuteUpdate.minuteTime)) {
				StepsUpdate minuteUpdate2 =
						new StepsUpdate(minuteTime, 0);
				dayUpdates.minuteUpdates.add(i, minuteUpdate2);
				return minuteUpdate2;
			}
		}
		StepsUpdate result = new StepsUpdate(minuteTime, 0);
		dayUpdates.minuteUpdates.add(result);
		return result;
	}

	/**
	 * Removes exactly the processed entries, by identity since StepsUpdate keeps Object equals. It
	 * then runs the follow-up and restarts the 60-second timer.
	 */
	private void onProcessStepsUpdatesSuccess(ProcessStepsUpdatesJob job) {
		stepsUpdates.removeAll(job.stepsUpdates);
		if (job.onSuccess != null) {
			job.onSuccess.run();
		}
		scheduleProcessStepsUpdates();
	}

	/**
	 * The queue is left intact, so the same updates are retried on the next timer run.
	 */
	private void onProcessStepsUpdatesFailed() {
		scheduleProcessStepsUpdates();
	}

	/**
	 * Skipped after cancel. Otherwise the session data is first read on the database runner, and
	 * its listener posts the upload.
	 */
	private void writeSessionToBionicApi(BionicSuuntoEventSample stopSample) {
		if (stopped) return;
		ReadCurrentSessionDataJob job =
				new ReadCurrentSessionDataJob(stopSample);
		dbJobRunner.postJob(job, new ReadCurrentSessionDataListener());
	}

	/**
	 * Finds the newest "start" before the stop time whose localTime is no earlier than 00:00 of
	 * the day before the stop's local date, so a stop at 00:30 looks back at most 24.5 hours. With
	 * no such start it logs and leaves startSample null. Otherwise it selects the user's minute
	 * samples between start and stop by utcTime, oldest first, and stores both on the job for the
	 * listener.
	 */
	private void runReadCurrentSessionData(ReadCurrentSessionDataJob job,
			DatabaseConnection conn) throws DatabaseException {
		Database db = DatabaseLoader.initSampleDatabase(conn, project);

		LocalDateTime timeLimit = job.stopSample.toLocalDateTime().toLocalDate()
				.minusDays(1).toLocalDateTime(new LocalTime(0, 0, 0));
		DateTime endTime = job.stopSample.toDateTime();

		BionicSuuntoEventTable eventTable = new BionicSuuntoEventTable();
		DatabaseCriteria sampleCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("localTime",
						timeLimit.toString("yyyy-MM-dd'T'HH:mm:ss.SSS")),
				new DatabaseCriteria.LessThan("utcTime", endTime.getMillis()),
				new DatabaseCriteria.Equal("event", "start"));
		DatabaseSort[] sort = new DatabaseSort[] {
			new DatabaseSort("utcTime", false)
		};
		BionicSuuntoEventSample startSample = db.selectOne(eventTable,
				sampleCriteria, sort);
		if (startSample == null) {
			logger.warn("No recent start sample found before stop sample: " +
					job.stopSample);
			return;
		}

		BionicSuuntoStepsMinuteTable stepsTable =
				new BionicSuuntoStepsMinuteTable();
		DateTime startTime = startSample.toDateTime();
		DatabaseCriteria stepsCriteria = new DatabaseCriteria.And(
				new DatabaseCriteria.Equal("user", user),
				new DatabaseCriteria.GreaterEqual("utcTime",
						startTime.getMillis()),
				new DatabaseCriteria.LessThan("utcTime", endTime.getMillis()));
		sort = new DatabaseSort[] { new DatabaseSort("utcTime", true) };
		List<IntSample> stepsSamples = db.select(stepsTable, stepsCriteria,
				0, sort);

		job.startSample = startSample;
		job.stepSamples = stepsSamples;
	}

	/**
	 * Nothing is uploaded without a start or without step samples. The upload job is posted with
	 * no listener, so its result is not reported back.
	 */
	private void onReadCurrentSessionData(ReadCurrentSessionDataJob job) {
		if (job.startSample == null || job.stepSamples.isEmpty()) {
			return;
		}
		dbJobRunner.postJob(new WriteCurrentSessionJob(job.startSample,
				job.stepSamples), null);
	}

	/**
	 * Looks up the Bionic project link through the R2D2 client, and nothing is sent without one.
	 * Errors from writing the session are caught and logged, so the job still completes normally;
	 * errors from the link lookup propagate to the job.
	 */
	private void runWriteCurrentSession(WriteCurrentSessionJob job,
			R2D2Client r2d2Client)
			throws R2D2ClientException, HttpClientException, ParseException,
			IOException {
		BionicProjectLink link = r2d2Client.sensorBionicGetLink(null,
				true);
		if (link == null) {
			logger.warn("Bionic project link not found");
			return;
		}
		BionicApi api = new BionicApi(link.getAccessToken());
		try {
			writeCurrentSession(api, job.startSample, job.stepSamples);
		} catch (HttpClientException | ParseException | IOException e) {
			logger.error("Failed to write session to Bionic API: " +
					e.getMessage(), e);
		}
	}

	/**
	 * Builds one "suunto" task dated at the session start with its time-zone ID, holding one event
	 * at time 0 with a "physiological" category. Each minute sample becomes a steps data object
	 * with one sample and an offset in milliseconds from the start. For example, a sample at
	 * 10:00:00 in a session started at 09:58:20 gets offset 100000.
	 */
	private void writeCurrentSession(BionicApi api,
			BionicSuuntoEventSample startSample, List<IntSample> stepSamples)
			throws HttpClientException, ParseException, IOException {
		BionicTask task = new BionicTask();
		DateTime startTime = startSample.toDateTime();
		task.setTask("suunto");
		task.setDate(startTime.getMillis());
		task.setTimezone(startTime.getZone().getID());

		BionicEvent event = new BionicEvent();
		task.addEvent(event);
		event.setTime(0);

		BionicCategory category = new BionicCategory();
		event.addCategory(category);
		category.setName("physiological");

		for (IntSample stepSample : stepSamples) {
			BionicDataObject data = new BionicDataObject();
			category.addData(data);
			data.setName("steps");
			int offset = (int)
					(stepSample.toDateTime().getMillis() - startTime.getMillis());
			data.setOffset(offset);
			data.setSamplingRate(1f);
			data.setNumberOfSamples(1);
			data.addSample(stepSample.getValue());
		}

		api.postBsnData(task);
	}

	/**
	 * One local date and its merged minute updates, kept ascending with at most one entry per
	 * minute by getMinuteStepsUpdate.
	 */
	private static class DayStepsUpdates {
		public LocalDate date;
		public List<StepsUpdate> minuteUpdates = new ArrayList<>();

		public DayStepsUpdates(LocalDate date) {
			this.date = date;
		}
	}

	/**
	 * A minute, with seconds and millis zeroed, and a step increment; it holds both raw queued
	 * increments and merged per-minute sums.
	 */
	private static class StepsUpdate {
		public DateTime minuteTime;
		public int stepsIncrement;

		public StepsUpdate(DateTime minuteTime, int stepsIncrement) {
			this.minuteTime = minuteTime;
			this.stepsIncrement = stepsIncrement;
		}
	}

	/**
	 * Database jobs run on dbJobRunner; each is built with this task's project and user and passes
	 * its work to the matching run method of the outer class.
	 */
	private class UpdateInitialValuesJob extends DatabaseJob<Object> {
		private String status;

		public UpdateInitialValuesJob(String status) {
			super(BionicSuuntoMeasurementTask.this.project,
					BionicSuuntoMeasurementTask.this.user);
			this.status = status;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			runUpdateInitialValues(this, conn);
			return null;
		}
	}

	/**
	 * The listeners act only on success, and cancelled jobs are ignored.
	 */
	private class UpdateInitialValuesListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			UpdateInitialValuesJob updateJob = (UpdateInitialValuesJob) job;
			if (updateJob.isSuccess()) {
				onUpdateInitialValues();
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}

	/**
	 * Carries the event sample to insert; the listener reads it back to decide on the stop
	 * follow-up.
	 */
	private class WriteEventSampleJob extends DatabaseJob<Object> {
		private BionicSuuntoEventSample sample;

		public WriteEventSampleJob(BionicSuuntoEventSample sample) {
			super(BionicSuuntoMeasurementTask.this.project,
					BionicSuuntoMeasurementTask.this.user);
			this.sample = sample;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			runWriteEventSample(this, conn);
			return null;
		}
	}

	private class WriteEventSampleListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			WriteEventSampleJob writeJob = (WriteEventSampleJob) job;
			if (writeJob.isSuccess()) {
				onWriteEventSample(writeJob);
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}

	/**
	 * Holds the snapshot it processes, which is the list removeAll uses on success, and the
	 * follow-up to run after it.
	 */
	private class ProcessStepsUpdatesJob extends DatabaseJob<Object> {
		private List<StepsUpdate> stepsUpdates;
		private Runnable onSuccess;

		public ProcessStepsUpdatesJob(List<StepsUpdate> stepsUpdates,
				Runnable onSuccess) {
			super(BionicSuuntoMeasurementTask.this.project,
					BionicSuuntoMeasurementTask.this.user);
			this.stepsUpdates = stepsUpdates;
			this.onSuccess = onSuccess;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			runProcessStepsUpdates(this, conn);
			return null;
		}
	}

	/**
	 * Unlike the other listeners, this one also acts on failure, by rescheduling the flush.
	 */
	private class ProcessStepsUpdatesListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			ProcessStepsUpdatesJob stepsJob = (ProcessStepsUpdatesJob) job;
			if (stepsJob.isSuccess()) {
				onProcessStepsUpdatesSuccess(stepsJob);
			} else {
				onProcessStepsUpdatesFailed();
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}

	/**
	 * startSample and stepSamples are outputs filled by the run method; stepSamples starts empty
	 * so the listener's isEmpty check holds when no start is found.
	 */
	private class ReadCurrentSessionDataJob extends DatabaseJob<Object> {
		private BionicSuuntoEventSample stopSample;
		private BionicSuuntoEventSample startSample;
		private List<IntSample> stepSamples = new ArrayList<>();

		public ReadCurrentSessionDataJob(
				BionicSuuntoEventSample stopSample) {
			super(BionicSuuntoMeasurementTask.this.project,
					BionicSuuntoMeasurementTask.this.user);
			this.stopSample = stopSample;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection conn, String project,
				String userid) throws DatabaseException {
			runReadCurrentSessionData(this, conn);
			return null;
		}
	}

	private class ReadCurrentSessionDataListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			ReadCurrentSessionDataJob readJob =
					(ReadCurrentSessionDataJob) job;
			if (readJob.isSuccess()) {
				onReadCurrentSessionData(readJob);
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}

	/**
	 * Runs with the R2D2 base URL, user and token rather than a database connection.
	 */
	private class WriteCurrentSessionJob extends R2D2ClientJob<Object> {
		private BionicSuuntoEventSample startSample;
		private List<IntSample> stepSamples;

		public WriteCurrentSessionJob(BionicSuuntoEventSample startSample,
				List<IntSample> stepSamples) {
			super(BionicSuuntoMeasurementTask.this.r2d2BaseUrl,
					BionicSuuntoMeasurementTask.this.user,
					BionicSuuntoMeasurementTask.this.token);
			this.startSample = startSample;
			this.stepSamples = stepSamples;
		}

		@Override
		protected Object runR2D2ClientJob(R2D2Client r2d2Client, String user)
				throws R2D2ClientException, HttpClientException, ParseException,
				IOException {
			runWriteCurrentSession(this, r2d2Client);
			return null;
		}
	}
}
