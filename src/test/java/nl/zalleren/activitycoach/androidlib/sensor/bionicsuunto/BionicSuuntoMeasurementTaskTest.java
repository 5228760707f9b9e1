/*
 * Checks that a linked watch is connected and its status event stored even though it offers no
 * battery service. The test enables the shadow Bluetooth adapter and links the watch. It waits for
 * the app's BLE scan, hands every scan callback a result for the watch's MAC, and lets the app
 * open a GATT connection. It then registers three readable, notifying services on that GATT and
 * simulates a successful connection. It finishes when the database holds a "start" event for the
 * user.
 */
package nl.zalleren.activitycoach.androidlib.sensor.bionicsuunto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoEventSample;
import nl.zalleren.r2d2.client.sensor.bionicsuunto.BionicSuuntoEventTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BionicSuuntoMeasurementTaskTest {
	/**
	 * Upper case here for getRemoteDevice but lower case in the link JSON, so the scan match must
	 * accept the address in both cases.
	 */
	private static final String MAC = "AA:BB:CC:DD:EE:01";

	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/** A watch whose optional battery service fails still reads its status and stores "start". */
	@Test
	public void watchWithoutBatteryServiceStillStoresStartEvent() throws Exception {
		String user = t.launchInProject("bionic");
		BluetoothAdapter adapter = t.app.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		new LinkedSensorSaver(t.app).linkSensor(SensorProduct.BIONIC_SUUNTO,
				"{\"name\":\"Suunto 9\",\"mac_address\":\"" + MAC.toLowerCase() + "\"}", null);
		ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
		// Linking starts the scan asynchronously; scan results can only be delivered once a
		// callback is registered.
		t.waitFor(() -> !scanner.getScanCallbacks().isEmpty());
		BluetoothDevice device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("Suunto 9");
		// Every registered callback gets the same result: RSSI -50, timestamp 0.
		for (ScanCallback callback : scanner.getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
					new ScanResult(device, null, -50, 0));
		}
		// Lets the app handle the scan result and create its GATT connection, which index 0 below
		// relies on.
		t.idle();
		// step count 100, heart rate 60 and status "start", each readable; no battery service
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		// Read in pairs: entry 2i is the service and 2i+1 its characteristic, matching values[i],
		// so this array must stay exactly twice as long as values.
		String[] uuids = {
			"e07db7ef-df1b-453e-9a6c-5d32acfe785d", "92490d4f-8815-4f7b-bd77-6eda378c43fa",
			"0000180d-0000-1000-8000-00805f9b34fb", "00002a37-0000-1000-8000-00805f9b34fb",
			"6e93e6ae-d41e-4b2b-9b9b-57017a6b7a5c", "decac10e-84fa-45ba-afb9-2ebac0376268",
		};
		byte[][] values = { { 0, 100, 0, 0, 0 }, { 60 }, "start".getBytes(StandardCharsets.UTF_8) };
		for (int i = 0; i < values.length; i++) {
			// Each service gets one characteristic with notify and read but no permissions, plus
			// the standard client characteristic configuration descriptor (0x2902) that enabling
			// notifications writes to.
			BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuids[2 * i]),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(
					UUID.fromString(uuids[2 * i + 1]), BluetoothGattCharacteristic.PROPERTY_NOTIFY |
					BluetoothGattCharacteristic.PROPERTY_READ, 0);
			ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(
					"00002902-0000-1000-8000-00805f9b34fb"),
					BluetoothGattDescriptor.PERMISSION_WRITE));
			// Preloads what a read of this characteristic returns.
			ch.setValue(values[i]);
			service.addCharacteristic(ch);
			// Without allowing notification the shadow would refuse to enable it; the service only
			// appears in discovery after addDiscoverableService.
			shadowOf(gatt).allowCharacteristicNotification(ch);
			shadowOf(gatt).addDiscoverableService(service);
		}
		// Triggers the app's connection callback, from which discovery and the reads follow.
		shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
				BluetoothProfile.STATE_CONNECTED);
		t.waitFor(() -> "start".equals(storedEvent(user)));
	}

	/**
	 * Returns null while no row exists for the user, so the poll keeps waiting; exceptions are
	 * wrapped for use in the lambda.
	 */
	private static String storedEvent(String user) {
		try {
			DatabaseConnection conn = DatabaseLoader.openConnection();
			try {
				BionicSuuntoEventSample event = DatabaseLoader.initSampleDatabase(conn, "bionic")
						.selectOne(new BionicSuuntoEventTable(),
								new DatabaseCriteria.Equal("user", user));
				return event == null ? null : event.getEvent();
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
