/*
 * Runs a linked motion sensor over Bluetooth LE: it subscribes to the device's status and history
 * characteristics and turns incoming history packets into per-minute activity samples. Samples
 * stamped before the sensor's link time are dropped, and the rest are written, together with step
 * counts derived from them, through a serial database job runner. While connected, a scheduled
 * task sends a set-time command and reads the battery level at a fixed delay; each reading updates
 * the connection manager, is stored when it changed, and can raise or clear a low-battery
 * notification. The flags `connected` and `stopped` and the scheduled task id are shared between
 * Bluetooth callbacks, the scheduler and handler callbacks, and are read and written under `lock`.
 */
package nl.zalleren.activitycoach.androidlib.sensor.mox2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.utils.log.LogUtils;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.Job;
import eu.woolplatform.utils.schedule.JobListener;
import eu.woolplatform.utils.schedule.ScheduleParams;
import eu.woolplatform.utils.schedule.SerialJobRunner;
import eu.woolplatform.utils.schedule.TaskSchedule;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.R;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.i18n.I18nDateFormatter;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.schedule.DatabaseJob;
import nl.zalleren.activitycoach.androidlib.sensor.ActivitySampleSaver;
import nl.zalleren.activitycoach.androidlib.sensor.BLESensorJob;
import nl.zalleren.activitycoach.androidlib.sensor.BLESensorTask;
import nl.zalleren.activitycoach.androidlib.service.ActivityCoachEvents;
import nl.zalleren.activitycoach.androidlib.service.AndroidSerialJobRunner;
import nl.zalleren.activitycoach.androidlib.service.SensorConnectionManager;
import nl.zalleren.activitycoach.androidlib.view.PeriodicEventUpdater;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.sample.IntSample;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2BatteryTable;
import nl.zalleren.r2d2.client.sensor.mox2.Mox2Sensor;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.slf4j.Logger;

public class Mox2MeasurementTask extends BLESensorTask {
	private static final String LOGTAG = "Mox2MeasurementTask";
	/**
	 * Fixed delay between runs of `UpdateSensorTask`: 1000 * 60 * 5 = 300000 ms, so the clock is
	 * set and the battery read about every five minutes while connected.
	 */
	private static final int SET_TIME_INTERVAL = 1000 * 60 * 5;

	private static final String DEVICE_CONTROL_SERVICE =
			"351cf00f-457b-11e5-9a37-0002a5d5c51b";
	private static final String DEVICE_COMMAND_CHARACTERISTIC =
			"351cf040-457b-11e5-9a37-0002a5d5c51b";
	private static final String DEVICE_STATUS_RESPONSE_CHARACTERISTIC =
			"351cf041-457b-11e5-9a37-0002a5d5c51b";
	private static final String FALL_DETECTION_SERVICE =
			"351cf020-457b-11e5-9a37-0002a5d5c51b";
	private static final String LAST_IMA_VALUE_CHARACTERISTIC =
			"351cf021-457b-11e5-9a37-0002a5d5c51b";
	private static final String HISTORY_PACKET_IMA_SERVICE =
			"351cf005-457b-11e5-9a37-0002a5d5c51b";
	private static final String HISTORY_PACKET_IMA_CHARACTERISTIC =
			"351cf030-457b-11e5-9a37-0002a5d5c51b";
	private static final String BATTERY_SERVICE =
			"0000180f-0000-1000-8000-00805f9b34fb";
	private static final String BATTERY_LEVEL_CHARACTERISTIC =
			"00002a19-0000-1000-8000-00805f9b34fb";

	/**
	 * Guards `stopped`, `connected` and `updateSensorTaskId`, so connect, disconnect, cancel and
	 * scheduled runs see consistent values.
	 */
	private final Object lock = new Object();
	private Logger logger;
	private SerialJobRunner databaseJobRunner;
	private Handler handler;
	private String user;
	private String projectCode;
	private String macAddress;
	/**
	 * Link time of the sensor; history samples stamped before it are counted as skipped and never
	 * stored.
	 */
	private DateTime linkedSensorTime;
	/**
	 * Set once by `cancel` and never reset; once true, no further sample-writing jobs are posted.
	 */
	private boolean stopped = false;
	private boolean connected = false;
	private String updateSensorTaskId = null;
	private Context context;
	/**
	 * Receives the newest sample time through `setEvent` and passes it, at most through its 1000
	 * interval, to `setLastUpdate`, which shows it as the sensor's extra info.
	 */
	private PeriodicEventUpdater lastSampleUpdater;

	public Mox2MeasurementTask(Context context, LinkedSensor sensor) {
		super(context, sensor);
		this.context = context;
		// The handler is bound to the looper of the thread that builds the task; job posting and
		// battery notifications are handed to that thread through it.
		handler = new Handler();
		AppState appState = AppState.getInstance();
		user = appState.getUserid();
		projectCode = appState.getProject().getCode();
		logger = AppComponents.getLogger(LOGTAG);
		databaseJobRunner = new AndroidSerialJobRunner();
		Map<String,String> specs = Mox2SensorUI.getSensorSpecs(sensor);
		macAddress = specs.get("mac_address");
		// Stored lower-cased so `getMacAddress` always returns one form; this throws a
		// NullPointerException if the specs lack a "mac_address" entry.
		macAddress = macAddress.toLowerCase();
		linkedSensorTime = sensor.toDateTime();
		lastSampleUpdater = new PeriodicEventUpdater(1000, (time) -> {
			setLastUpdate((DateTime)time);
		});
	}

	@Override
	public String getMacAddress() {
		return macAddress;
	}

	@Override
	public Map<String, String> getSensorSpecs(BluetoothDevice device) {
		return Mox2SensorUI.getSensorSpecs(device);
	}

	@Override
	public String getName() {
		return getClass().getSimpleName();
	}

	/**
	 * Three services are subscribed: status responses and last IMA values by notification, history
	 * packets by indication. The battery characteristic is not subscribed; `ReadBatteryJob` reads
	 * it on demand.
	 */
	@Override
	protected List<ServiceSpec> getConfigServiceSpecs() {
		List<ServiceSpec> services = new ArrayList<>();
		ServiceSpec service;

		service = new ServiceSpec("Device Control", DEVICE_CONTROL_SERVICE);
		service.addNotifyCharacteristic("Device Status Response",
				DEVICE_STATUS_RESPONSE_CHARACTERISTIC);
		services.add(service);

		service = new ServiceSpec("Fall Detection", FALL_DETECTION_SERVICE);
		service.addNotifyCharacteristic("Last IMA Value",
				LAST_IMA_VALUE_CHARACTERISTIC);
		services.add(service);

		service = new ServiceSpec("History Packet IMA",
				HISTORY_PACKET_IMA_SERVICE);
		service.addIndicateCharacteristic("History Packet IMA",
				HISTORY_PACKET_IMA_CHARACTERISTIC);
		services.add(service);

		return services;
	}

	/**
	 * Idempotent after the base cancel: the first call sets `stopped`, drops queued database jobs,
	 * wakes any thread waiting on `lock` and clears the static IMA cache, while later calls return
	 * at the `stopped` check.
	 */
	@Override
	public void cancel(Object context) {
		super.cancel(context);
		synchronized (lock) {
			if (stopped) return;
			stopped = true;
			databaseJobRunner.cancelJobs();
			lock.notifyAll();
			Mox2ImaCache.clear();
		}
	}

	@Override
	protected String getConnectionStateMessage(
			SensorConnectionState.State state) {
		return I18n.ts(context, "activity_sensor_state_" +
				state.toString().toLowerCase());
	}

	/**
	 * Repeated connect callbacks are ignored through `connected`. The generated task id is kept so
	 * `onDisconnected` can cancel exactly this schedule.
	 */
	@Override
	protected void onConnected(BluetoothGatt gatt,
			List<ServiceSpec> services) {
		synchronized (lock) {
			if (connected) return;
			connected = true;
			TaskScheduler scheduler =
					AppComponents.get(TaskScheduler.class);
			updateSensorTaskId = scheduler.generateTaskId();
			scheduler.scheduleTask(context, new UpdateSensorTask(),
					updateSensorTaskId);
		}
	}

	/**
	 * Clearing `connected` also makes scheduled runs no-ops and silences read and write errors in
	 * the BLE jobs.
	 */
	@Override
	protected void onDisconnected() {
		synchronized (lock) {
			if (!connected) return;
			connected = false;
			if (updateSensorTaskId != null) {
				AppComponents.get(TaskScheduler.class).cancelTask(context,
						updateSensorTaskId);
				updateSensorTaskId = null;
			}
		}
	}

	@Override
	protected void onCharacteristicChanged(
			BluetoothGattCharacteristic characteristic) {
		// UUIDs are compared in lower case because the constants are lower case. Last IMA value
		// changes match neither branch and are not handled.
		String uuid = characteristic.getUuid().toString().toLowerCase();
		if (uuid.equals(DEVICE_STATUS_RESPONSE_CHARACTERISTIC)) {
			onReceivedCommandResponse(characteristic);
		} else if (uuid.equals(HISTORY_PACKET_IMA_CHARACTERISTIC)) {
			onReceivedHistoryPacketIMA(characteristic);
		}
	}

	private void onReceivedCommandResponse(
			BluetoothGattCharacteristic characteristic) {
		Mox2Response response = Mox2Response.parse(characteristic.getValue());
		if (logger.isTraceEnabled()) {
			logger.trace("Received command response bytes: " +
					LogUtils.bytesToString(response.getBytes()));
		}
		logger.info("Received command response: " + response);
	}

	/**
	 * Decodes one history packet and hands the kept samples to the database runner. Example: bytes
	 * 00 00 0E 10 01 2C 00 05 give 3600 s, so 1970-01-01T01:00Z with value 300 and 01:01Z with
	 * value 5.
	 */
	private void onReceivedHistoryPacketIMA(
			BluetoothGattCharacteristic characteristic) {
		if (logger.isTraceEnabled()) {
			logger.trace("Received history packet IMA bytes: " +
					LogUtils.bytesToString(characteristic.getValue()));
		}
		byte[] value = characteristic.getValue();
		// Fewer than four bytes cannot hold the timestamp, so the packet is dropped.
		if (value.length < 4) return;
		// packet starts with a big-endian Unix time in seconds, followed by
		// 16-bit values for consecutive minutes
		long secUnix = 0;
		for (int i=0; i<4; i++) {
			// Masking with 0xFFL keeps each byte unsigned and long, so a byte 0x80 adds 128 rather
			// than sign-extending.
			secUnix |= (value[i] & 0xFFL) << (8*(3-i));
		}
		// Seconds are zeroed so every sample falls on a minute boundary, and the following values
		// step by exactly one minute.
		DateTime time = new DateTime(secUnix*1000L).withSecondOfMinute(0);
		List<UShortSample> samples = new ArrayList<>();
		DateTime firstTime = null;
		DateTime lastTime = null;
		DateTime lastSkippedTime = null;
		int skippedSamples = 0;
		// The bound `length-1` keeps `i+1` in range; an odd trailing byte is ignored.
		for (int i=4; i<value.length-1; i += 2) {
			int minuteValue = ((value[i]&0xFF)<<8) + (value[i+1]&0xFF);
			// Samples at or after the link time are kept; only earlier ones are skipped.
			if (!time.isBefore(linkedSensorTime)) {
				samples.add(new UShortSample(user, time, minuteValue));
			} else {
				skippedSamples++;
				lastSkippedTime = time;
			}
			if (firstTime == null) {
				firstTime = time;
			}
			lastTime = time;
			time = time.plusMinutes(1);
		}
		// `firstTime` stays null only when the packet held no complete value, that is, 4 or 5
		// bytes.
		if (firstTime == null) {
			logger.info("Received history packet IMA: {} samples",
					samples.size() + skippedSamples);
		} else {
			logger.info("Received history packet IMA: {} samples ({} - {})",
					samples.size() + skippedSamples,
					firstTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"),
					lastTime.toString("yyyy-MM-dd'T'HH:mm:ss.SSSZZ"));
			// When samples were skipped, the last-update display is given the latest skipped
			// minute, even though nothing was stored for it.
			if (lastSkippedTime != null) {
				lastSampleUpdater.setEvent(lastSkippedTime);
			}
		}
		if (skippedSamples > 0) {
			logger.info("Skipped samples before link time: " +
					skippedSamples);
		}
		// An empty list posts no job, so `writeImaSamples` always gets at least one sample and its
		// final `time` is never null.
		if (samples.isEmpty()) return;
		// Posting happens on the handler thread and checks `stopped` under `lock`, so no write job
		// is queued once `cancel` has run.
		handler.post(() -> {
			synchronized (lock) {
				if (stopped) return;
				databaseJobRunner.postJob(new WriteImaSamplesJob(samples), null);
			}
		});
	}

	/**
	 * The cache is fetched when the job is built; if it is null the job does nothing. Its `cancel`
	 * is empty, so a write already running completes.
	 */
	private class WriteImaSamplesJob implements Job {
		private Mox2ImaCache cache;
		private List<UShortSample> samples;

		public WriteImaSamplesJob(List<UShortSample> samples) {
			cache = Mox2ImaCache.getInstance(context);
			this.samples = samples;
		}

		@Override
		public void run() {
			if (cache != null) {
				writeImaSamples(samples, cache);
			}
		}

		@Override
		public void cancel() {
		}
	}

	/**
	 * Opens a connection, prepares the project's sample database and the user's cache, then saves
	 * each IMA sample and its derived step count. A step sample is saved only when the IMA saver
	 * accepts the sample. Afterwards it reports the last sample time and broadcasts that new IMA
	 * data exists. The connection is always closed; any IO or database error cancels the whole
	 * task.
	 */
	private void writeImaSamples(List<UShortSample> samples,
			Mox2ImaCache cache) {
		Mox2Sensor sensor = new Mox2Sensor();
		try {
			DatabaseConnection db = DatabaseLoader.openConnection();
			try {
				Database sampleDb = DatabaseLoader.initSampleDatabase(
						db, projectCode);
				cache.init(sampleDb, user);
				ActivitySampleSaver<UShortSample, IntSample> imaSaver =
						new ActivitySampleSaver<>(cache.getMinuteImaCache(),
								cache.getDayImaCache(),
								LOGTAG + ".IMA");
				ActivitySampleSaver<UShortSample, IntSample> stepSaver =
						new ActivitySampleSaver<>(cache.getMinuteStepCache(),
								cache.getDayStepCache(),
								LOGTAG + ".Steps");
				DateTime time = null;
				for (UShortSample sample : samples) {
					time = sample.toDateTime();
					int steps = sensor.convertMinuteToSteps(sample.getValue());
					UShortSample stepSample =
							new UShortSample(user, time, steps);
					if (imaSaver.saveSample(sampleDb, sample)) {
						stepSaver.saveSample(sampleDb, stepSample);
					}
				}
				lastSampleUpdater.setEvent(time);
				LocalBroadcastManager.getInstance(context).sendBroadcast(
						new Intent("nl.zalleren.activitycoach.sensor.mox2.MOX2_IMA_DATA"));
			} finally {
				db.close();
			}
		} catch (IOException e) {
			logger.error("Can't open database: " + e.getMessage(), e);
			cancel(context);
		} catch (DatabaseException e) {
			logger.error("Database error: " + e.getMessage(), e);
			cancel(context);
		}
	}

	/**
	 * The connection manager gets the new level at once; storing it and deciding on the
	 * notification happen later in a database job.
	 */
	private void setBatteryStatus(int battery) {
		logger.info("Battery: " + battery + "%");
		SensorConnectionManager connectionManager =
				new SensorConnectionManager(context);
		connectionManager.setSensorBattery(getSensor(), battery);
		databaseJobRunner.postJob(new UpdateBatteryJob(battery),
				new UpdateBatteryJobListener());
	}

	/**
	 * Reads the one battery row for this user selected with the `utcTime` sort as the previous
	 * level, and inserts a new row only when there is none or the level changed. For example,
	 * previous 50 and new 50 inserts nothing, while new 49 inserts a row.
	 */
	private void updateBattery(UpdateBatteryJob job,
			DatabaseConnection db) throws DatabaseException {
		Database sampleDb = DatabaseLoader.initSampleDatabase(db, projectCode);
		Mox2BatteryTable table = new Mox2BatteryTable();
		UShortSample sample = sampleDb.selectOne(table,
				new DatabaseCriteria.Equal("user", user),
				new DatabaseSort[] {
					new DatabaseSort("utcTime", false)
				});
		if (sample != null) {
			job.prevBattery = sample.getValue();
		}
		if (job.prevBattery == null || job.battery != job.prevBattery) {
			sample = new UShortSample(user, new DateTime(), job.battery);
			sampleDb.insert(table.getName(), sample);
		}
	}

	/**
	 * Above 15 the low-battery notification is cleared. At or below 15 it is raised only on
	 * crossing the threshold: previous 16 and new 15 notifies, while previous 15 and new 14 does
	 * not. A missing previous level also notifies.
	 */
	private void onUpdateBatteryJobSuccess(UpdateBatteryJob job) {
		if (!job.isSuccess()) return;
		if (job.battery > 15) {
			NotificationManager manager =
					(NotificationManager)context.getSystemService(
							Context.NOTIFICATION_SERVICE);
			manager.cancel("mox2_charge_battery", ActivityCoachEvents.NOTIFY_WARN_ID);
			return;
		}
		if (job.prevBattery != null && job.prevBattery <= 15) return;
		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "warn");
		// Tapping the notification opens `MainActivity`.
		builder.setContentIntent(PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class),
				PendingIntent.FLAG_UPDATE_CURRENT));
		builder.setSmallIcon(R.drawable.notification_warn_icon);
		builder.setContentTitle(context.getPackageManager()
				.getApplicationLabel(context.getApplicationInfo()).toString());
		builder.setContentText(I18n.t(context, "mox2_charge_battery"));
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
		builder.setAutoCancel(true);
		Notification note = builder.build();
		NotificationManager manager =
				(NotificationManager)context.getSystemService(
						Context.NOTIFICATION_SERVICE);
		// The same tag and id as the cancel above, so a later reading above 15 removes this
		// notification.
		manager.notify("mox2_charge_battery", ActivityCoachEvents.NOTIFY_WARN_ID, note);
	}

	/**
	 * Builds the last-received text from the localized short date and an HH:mm:ss time, then sets
	 * it as the sensor's extra info.
	 */
	private void setLastUpdate(DateTime time) {
		String message = String.format(
				I18n.ts(context, "mox2_last_received"),
				new I18nDateFormatter(context,
						I18n.ts(context, "short_date_format")).format(
						time.toLocalDate()) + " " +
						time.toString("HH:mm:ss"));
		new SensorConnectionManager(context).setSensorExtraInfo(getSensor(),
				null, message);
	}

	/**
	 * Writes a command's bytes to the command characteristic of the device control service. The
	 * reply arrives separately as a status response notification.
	 */
	private class SendCommandJob extends BLESensorJob.WriteCharacteristic {
		private Mox2Command command;

		public SendCommandJob(Mox2Command command) {
			super(DEVICE_CONTROL_SERVICE,
					DEVICE_COMMAND_CHARACTERISTIC, command.getBytes());
			this.command = command;
		}

		@Override
		public void onComplete(BluetoothGattCharacteristic characteristic) {
			if (logger.isTraceEnabled()) {
				logger.trace("Sent command bytes: " +
						LogUtils.bytesToString(command.getBytes()));
			}
			logger.info("Sent command: " + command);
		}

		@Override
		public void onException(IOException e) {
			synchronized (lock) {
				if (!connected) return;
				logger.error("Can't send command " +
						command.getCommandCode() + ": " + e.getMessage());
			}
		}
	}

	private class ReadBatteryJob extends BLESensorJob.ReadCharacteristic {
		public ReadBatteryJob() {
			super(BATTERY_SERVICE, BATTERY_LEVEL_CHARACTERISTIC);
		}

		@Override
		public void onComplete(BluetoothGattCharacteristic characteristic) {
			// The level is read as an unsigned 8-bit value from offset 0.
			int battery = characteristic.getIntValue(
					BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			setBatteryStatus(battery);
		}

		@Override
		public void onException(IOException e) {
			synchronized (lock) {
				if (!connected) return;
				logger.error("Can't read battery status: " + e.getMessage());
			}
		}
	}

	/**
	 * Scheduled on connect and cancelled on disconnect. Each run checks `connected` under `lock`
	 * and then queues a set-time command with the current time and a battery read.
	 */
	private class UpdateSensorTask extends AbstractScheduledTask {
		public UpdateSensorTask() {
			setSchedule(new TaskSchedule.FixedDelay(SET_TIME_INTERVAL));
		}

		@Override
		public String getName() {
			return LOGTAG + "." + getClass().getSimpleName();
		}

		@Override
		public void run(Object context, String taskId, DateTime executionTime,
				ScheduleParams params) {
			synchronized (lock) {
				if (!connected) return;
				runUi();
			}
		}

		private void runUi() {
			Mox2MeasurementTask.this.postJob(new SendCommandJob(
					new Mox2Command.SetTime(new DateTime())));
			Mox2MeasurementTask.this.postJob(new ReadBatteryJob());
		}
	}

	/**
	 * Carries the new level in, and after `updateBattery` the stored previous level out, for
	 * `onUpdateBatteryJobSuccess`.
	 */
	private class UpdateBatteryJob extends DatabaseJob<Object> {
		private int battery;
		private Integer prevBattery = null;

		public UpdateBatteryJob(int battery) {
			super(Mox2MeasurementTask.this.projectCode,
					Mox2MeasurementTask.this.user);
			this.battery = battery;
		}

		@Override
		protected Object runDatabaseJob(DatabaseConnection db,
				String projectCode, String user)
				throws DatabaseException {
			Mox2MeasurementTask.this.updateBattery(this, db);
			return null;
		}
	}

	private class UpdateBatteryJobListener implements JobListener {
		@Override
		public void jobCompleted(Job job) {
			UpdateBatteryJob updateJob = (UpdateBatteryJob)job;
			if (updateJob.isSuccess()) {
				handler.post(() -> onUpdateBatteryJobSuccess(updateJob));
			}
		}

		@Override
		public void jobCancelled(Job job) {
		}
	}
}
