/*
 * Keeps an RFCOMM Bluetooth connection to a paired sensor open on a worker thread, reconnecting
 * until the task is cancelled. Each pass of run() blocks in connect() until a socket exists, then
 * hands its streams to the subclass's initConnection() and runConnection(), and then closes the
 * socket before the next pass. The stopped flag, socket and streams are shared with cancel() under
 * one lock, and cancel() and closeSocket() notify that lock to wake a waiting connect(). State
 * reports and unlinking are posted to a Handler instead of running on the worker thread.
 */
package nl.zalleren.activitycoach.androidlib.sensor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.FatalException;
import eu.woolplatform.utils.schedule.AbstractScheduledTask;
import eu.woolplatform.utils.schedule.ScheduleParams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.service.SensorConnectionManager;
import nl.zalleren.r2d2.client.model.LinkedSensor;

import org.joda.time.DateTime;
import org.slf4j.Logger;

/**
 * Base class for tasks that maintain a continuous Bluetooth connection with
 * a sensor.
 */
public abstract class BluetoothSensorTask extends AbstractScheduledTask {
	/**
	 * Milliseconds from the start of one connection attempt to the start of the next; a failed
	 * attempt that took 3000 ms is followed by a wait of about 7000 ms.
	 */
	private static final int RETRY_CONNECT_INTERVAL = 10000;

	private Context context;
	/**
	 * Held for every change to stopped, btSocket, input and output, and used as the monitor that
	 * connect() waits on.
	 */
	private final Object lock = new Object();
	private Logger logger;
	private LinkedSensor sensor;
	private String macAddress;
	private String sensorLogId;
	private Handler handler;
	private BluetoothAdapter btAdapter;
	private boolean stopped = false;
	private BluetoothSocket btSocket = null;
	private InputStream input = null;
	private OutputStream output = null;

	public BluetoothSensorTask(Context context, LinkedSensor sensor,
			String macAddress, String loggerName) {
		this.context = context;
		this.logger = AppComponents.getLogger(loggerName);
		this.sensor = sensor;
		this.macAddress = macAddress;
		this.sensorLogId = String.format("\"%s\" (%s)",
				sensor.getSensor().toString().toLowerCase(), macAddress);
		// A Handler made this way binds to the looper of the constructing thread, so state updates
		// and unlinking run on that thread, and it must have a looper.
		this.handler = new Handler();
		this.btAdapter = BluetoothAdapter.getDefaultAdapter();
		setRunOnWorkerThread(true);
	}

	public LinkedSensor getSensor() {
		return sensor;
	}

	protected abstract String getConnectionStateMessage(
			SensorConnectionState.State state);

	@Override
	public void run(Object context, String taskId, DateTime execTime,
			ScheduleParams params) {
		if (btAdapter == null) {
			logger.error("Device does not support Bluetooth");
			cancel(context);
			return;
		}
		while (!stopped) {
			setSensorState(SensorConnectionState.State.DISCONNECTED);

			/*
			 * Connect to the sensor Bluetooth device.
			 */
			connect();

			InputStream input;
			OutputStream output;
			boolean validConnection = false;
			// The streams are copied under the lock because cancel() may close the socket at any
			// time; a stop during connect() ends run() here.
			synchronized (lock) {
				if (stopped) {
					return;
				}
				input = this.input;
				output = this.output;
			}
			try {
				setSensorState(SensorConnectionState.State.CONNECTING);
				initConnection(input, output);
				validConnection = true;
			} catch (FatalException e) {
				if (stopped) {
					return;
				}
				logger.error("Fatal error during init connection of sensor " +
						sensorLogId + ": " + e.getMessage(), e);
				cancel(context);
				return;
			} catch (IOException e) {
				closeSocket(e);
			}

			// Checking stopped under the lock keeps a CONNECTED report from being posted after
			// cancel() has posted DISCONNECTED.
			synchronized (lock) {
				if (stopped) {
					return;
				}
				if (validConnection) {
					logger.info("Initialized connection with sensor " +
							sensorLogId);
					setSensorState(SensorConnectionState.State.CONNECTED);
				}
			}

			if (validConnection) {
				try {
					runConnection(input, output);
				} catch (FatalException e) {
					synchronized (lock) {
						if (stopped) {
							return;
						}
						logger.error("Fatal error during connection with " +
								"sensor " + sensorLogId + ": " + e.getMessage(),
								e);
					}
					cancel(context);
					return;
				} catch (IOException e) {
					closeSocket(e);
				}
			}
			// After a normal return from runConnection() this closes the socket; after an
			// IOException btSocket is already null, so this returns at once.
			closeSocket(null);
		}
	}

	protected abstract void initConnection(InputStream input,
			OutputStream output) throws IOException, FatalException;

	protected abstract void runConnection(InputStream input,
			OutputStream output) throws IOException, FatalException;

	/**
	 * Does nothing once stopped, because cancel() has then already closed the socket and reported
	 * the state.
	 */
	private void closeSocket(IOException exception) {
		synchronized (lock) {
			if (stopped || btSocket == null) {
				return;
			}

			setSensorState(SensorConnectionState.State.DISCONNECTED);
			String message = "Disconnected from Bluetooth sensor " + sensorLogId;
			if (exception != null) {
				message += ": " + exception.getMessage();
			}
			logger.info(message);

			try {
				btSocket.close();
			} catch (IOException e) {
				logger.error("Can't close Bluetooth socket for sensor " +
						sensorLogId + ": " + e.getMessage(), e);
			}
			btSocket = null;
			lock.notifyAll();
		}
	}

	private void connect() {
		// The loop stops once tryConnect() stores a socket or cancel() is called, including the
		// cancel for an unpaired device, which returns without a socket.
		while (!stopped && btSocket == null) {
			long startTime = System.currentTimeMillis();
			logger.info("Connecting to Bluetooth sensor " + sensorLogId);
			try {
				tryConnect();
				synchronized (lock) {
					if (stopped) {
						break;
					}
					logger.info("Connected to Bluetooth sensor " +
							sensorLogId);
				}
			} catch (IOException e) {
				synchronized (lock) {
					if (stopped) {
						break;
					}
					logger.info("Can't connect to Bluetooth sensor " +
							sensorLogId + ": " + e.getMessage() +
							"; retrying later");
				}
			}
			synchronized (lock) {
				long endTime = startTime + RETRY_CONNECT_INTERVAL;
				long time = System.currentTimeMillis();
				// The time is read again after each wait because a wait can end early on a notify
				// or a spurious wakeup; a new socket or a stop ends the wait before the interval
				// is over.
				while (!stopped && btSocket == null && time < endTime) {
					try {
						lock.wait(endTime - time);
					} catch (InterruptedException e) {
						throw new RuntimeException(
								"Thread interrupted", e);
					}
					time = System.currentTimeMillis();
				}
			}
		}
	}

	private void tryConnect() throws IOException {
		if (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
			throw new IOException("Bluetooth not active");
		}

		BluetoothDevice btDevice = btAdapter.getRemoteDevice(macAddress);
		// An unpaired device ends the task: the link removal is posted to the handler and cancel()
		// sets stopped, so connect() exits.
		if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
			logger.info("Link for Bluetooth sensor " + sensorLogId +
					" removed, because the sensor is no longer paired");
			removeSensorLink();
			cancel(context);
			return;
		}

		BluetoothSocket socket = btDevice.createRfcommSocketToServiceRecord(
				UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		InputStream input;
		OutputStream output;
		try {
			socket.connect();
			input = socket.getInputStream();
			output = socket.getOutputStream();
		} catch (IOException e) {
			// The socket is closed before rethrowing so that a failed attempt leaves no open
			// socket.
			socket.close();
			throw e;
		}
		synchronized (lock) {
			// If cancel() ran while connect() was blocking, the new socket is closed rather than
			// stored, so no socket outlives the task.
			if (stopped) {
				socket.close();
				return;
			}
			btSocket = socket;
			this.input = input;
			this.output = output;
		}
	}

	@Override
	public void cancel(Object context) {
		synchronized (lock) {
			// A repeated cancel returns here. Closing the socket makes a blocked read in
			// runConnection() fail with an IOException, and run() then sees stopped and returns.
			if (stopped) {
				return;
			}
			stopped = true;
			try {
				if (btSocket != null) {
					btSocket.close();
					logger.info("Disconnected from Bluetooth sensor " +
							sensorLogId);
				}
			} catch (IOException e) {
				logger.error("Can't disconnect from Bluetooth sensor " +
						sensorLogId + ": " + e.getMessage(), e);
			}
			btSocket = null;
			lock.notifyAll();
			setSensorState(SensorConnectionState.State.DISCONNECTED);
		}
	}

	private void removeSensorLink() {
		handler.post(this::removeSensorLinkUi);
	}

	private void removeSensorLinkUi() {
		final LinkedSensorSaver saver=new LinkedSensorSaver(context);
		saver.unlinkSensor(sensor, new LinkedSensorSaver.ResultListener() {
			@Override
			public void onComplete(LinkedSensor sensor) {
				// When unlinking completes, a local broadcast asks for a new fragment to be
				// loaded.
				BluetoothSensorTask.this.onSensorUnlinked();
			}

			@Override
			public void onUnlinkError(String message) {}

			@Override
			public void onSaveError(Exception exception) {}
		});
	}

	private void onSensorUnlinked() {
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(
				context);
		manager.sendBroadcast(new Intent(
				"nl.zalleren.activitycoach.LOAD_NEW_FRAGMENT"));
	}

	private void setSensorState(SensorConnectionState.State state) {
		// The message is built and stored on the handler's thread, with a new
		// SensorConnectionManager for each update.
		handler.post(() -> {
			String message = getConnectionStateMessage(state);
			SensorConnectionState s = new SensorConnectionState(sensor, state,
					message);
			new SensorConnectionManager(context).setSensorState(s);
		});
	}
}
