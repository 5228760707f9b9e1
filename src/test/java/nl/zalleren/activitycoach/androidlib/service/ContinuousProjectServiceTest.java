package nl.zalleren.activitycoach.androidlib.service;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import eu.woolplatform.utils.AppComponents;

import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.TestClock;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A linked Mox2 makes the app run the measuring service in the foreground; its BLE task
 * scans for the sensor, connects, configures the notifications and sets the sensor's clock.
 * Robolectric has no real sensor: the GATT services are a stand-in made here, and the sensor's
 * answers (activity data, battery level) are not simulated.
 */
@RunWith(RobolectricTestRunner.class)
public class ContinuousProjectServiceTest {
	private static final String MAC = "AA:BB:CC:DD:EE:FF";

	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	@Test
	public void linkedMox2IsMeasuredInForegroundUntilUnlinked() throws Exception {
		t.launchInProject("zgtdiameter");
		BluetoothAdapter adapter = t.app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		new LinkedSensorSaver(t.app).linkSensor(SensorProduct.MOX2,
				"{\"name\":\"Mox2\",\"mac_address\":\"" + MAC.toLowerCase() + "\"}", null);
		ServiceManager sm = AppComponents.get(ServiceManager.class);
		t.waitFor(() -> sm.getForegroundServiceState(ContinuousProjectService.class) ==
				ServiceManager.ServiceState.INITIALIZED);
		boolean measuring = false;
		for (Notification n : new TestClock(t).notifications()) {
			measuring |= t.app.getString(nl.zalleren.activitycoach.zgtdiameter.R.string
					.service_measuring_notification).equals(TestClock.text(n));
		}
		assertTrue(measuring);

		// the task scans; the sensor answers and the task connects to it
		assertEquals(SensorConnectionState.State.CONNECTING, AppState.getInstance()
				.getSensorConnectionState(SensorProduct.MOX2).getState());
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		assertEquals(1, scanner.getActiveScans().size());
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("Mox2");
		// the system delivers the scan result to the running scan
		for (ScanCallback callback : scanner.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
					new ScanResult(device, null, -50, 0));
		}
		t.idle();
		assertTrue(scanner.getActiveScans().isEmpty());
		// a stand-in for the sensor's GATT services: the three the task configures, and the
		// command characteristic it writes the time to
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		String[][] services = {
			{ "351cf00f-457b-11e5-9a37-0002a5d5c51b", "351cf041-457b-11e5-9a37-0002a5d5c51b",
					"351cf040-457b-11e5-9a37-0002a5d5c51b" },
			{ "351cf020-457b-11e5-9a37-0002a5d5c51b", "351cf021-457b-11e5-9a37-0002a5d5c51b" },
			{ "351cf005-457b-11e5-9a37-0002a5d5c51b", "351cf030-457b-11e5-9a37-0002a5d5c51b" },
		};
		for (String[] spec : services) {
			BluetoothGattService service = new BluetoothGattService(UUID.fromString(spec[0]),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			for (int i = 1; i < spec.length; i++) {
				BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
						UUID.fromString(spec[i]), BluetoothGattCharacteristic.PROPERTY_NOTIFY |
						BluetoothGattCharacteristic.PROPERTY_INDICATE |
						BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
				ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(
						"00002902-0000-1000-8000-00805f9b34fb"),
						BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(ch);
				shadowOf(gatt).allowCharacteristicNotification(ch);
			}
			shadowOf(gatt).addDiscoverableService(service);
		}
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_CONNECTED);
		t.idle();
		assertEquals(SensorConnectionState.State.CONNECTED, AppState.getInstance()
				.getSensorConnectionState(SensorProduct.MOX2).getState());
		// connected: the task has set the sensor's clock
		assertNotNull(shadowOf(gatt).getLatestWrittenBytes());

		new LinkedSensorSaver(t.app).unlinkSensor(AppState.getInstance().findLinkedSensor(
				SensorProduct.MOX2), null);
		t.waitFor(() -> sm.getForegroundServiceState(ContinuousProjectService.class) ==
				ServiceManager.ServiceState.STOPPED);
		assertTrue(shadowOf(gatt).isClosed());
	}
}
