package nl.zalleren.activitycoach.androidlib.sensor;

import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;

/**
 * Base class for Bluetooth sensor jobs.
 */
public abstract class BLESensorJob {
	/**
	 * Subclasses issue their request on the task here; the result hooks onComplete and onException
	 * default to doing nothing.
	 */
	public abstract void requestJob(BLESensorTask task) throws IOException;

	public void onComplete(BluetoothGattCharacteristic characteristic) {
		// default implementation does nothing
	}

	public void onException(IOException e) {
		// default implementation does nothing
	}

	/**
	 * A job for reading a BLE service characteristic.
	 */
	public static class ReadCharacteristic extends BLESensorJob {
		private String serviceUuid;
		private String charactUuid;

		public ReadCharacteristic(String serviceUuid, String charactUuid) {
			this.serviceUuid = serviceUuid;
			this.charactUuid = charactUuid;
		}

		/**
		 * Final, so subclasses can only customise result handling through onComplete and
		 * onException.
		 */
		@Override
		public final void requestJob(BLESensorTask task) throws IOException {
			task.requestReadCharacteristic(serviceUuid, charactUuid);
		}
	}

	/**
	 * A job for writing to a BLE service characteristic.
	 */
	public static class WriteCharacteristic extends BLESensorJob {
		private String serviceUuid;
		private String charactUuid;
		private byte[] value;

		public WriteCharacteristic(String serviceUuid, String charactUuid,
								   byte[] value) {
			this.serviceUuid = serviceUuid;
			this.charactUuid = charactUuid;
			// The array is stored by reference, so changes the caller makes before the job runs
			// change the written bytes.
			this.value = value;
		}

		@Override
		public final void requestJob(BLESensorTask task) throws IOException {
			task.requestWriteCharacteristic(serviceUuid, charactUuid, value);
		}
	}
}
