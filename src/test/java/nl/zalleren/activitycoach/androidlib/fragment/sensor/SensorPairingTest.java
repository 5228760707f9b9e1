/*
 * Pairs and unpairs sensors from the settings menu in three projects, through OAuth links made in
 * the browser and through a watch found by a Bluetooth scan. For a browser link, browserPage takes
 * the VIEW intent the app started and returns its URI. Its state parameter then goes back through
 * callback as a new intent to MainActivity, the way a browser redirect would arrive. linked checks
 * success by scanning the app state's linked sensors, and for server-side links the R2D2Client
 * lookups also return null once no link is left. Each test ends by unpairing and waiting for the
 * link to go.
 */
package nl.zalleren.activitycoach.androidlib.fragment.sensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pairing and unpairing devices and accounts from the settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SensorPairingTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/** Opens the browser page the app asked for and returns its URI. */
	private Uri browserPage() {
		// The browser starts asynchronously. The loop waits until an activity start is queued,
		// peeking so the start stays for getNextStartedActivity to take.
		t.waitFor(() -> shadowOf(t.app).peekNextStartedActivity() != null);
		Intent started = shadowOf(t.app).getNextStartedActivity();
		assertNotNull("no browser opened", started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getData();
	}

	/** The browser hands the OAuth redirect back to the app as a VIEW intent. */
	private void callback(String uri) {
		// setClass sends the redirect straight to MainActivity. newIntent hands it to the running
		// activity, and idle lets the app handle it.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setClass(t.app, MainActivity.class);
		t.controller.newIntent(intent);
		t.idle();
	}

	private boolean linked(SensorProduct product) {
		// Compares products by identity, and returns false when no sensor is linked.
		for (LinkedSensor s : AppState.getInstance().getLinkedSensors()) {
			if (s.getSensor() == product)
				return true;
		}
		return false;
	}

	@Test
	public void fitbitPairThroughBrowserThenUnpair() throws Exception {
		t.launchInProject("zgtdiameter");
		t.click("topmenu_settings");
		t.click("Paired devices");
		t.click("Tap to connect a device");
		t.click("next");
		t.click("next");
		t.click("agree");
		Uri page = browserPage();
		// The page is passed as the message, so a failure shows the full URI.
		assertTrue(page.toString(), page.getHost().endsWith("fitbit.com"));
		String state = page.getQueryParameter("state");
		// a redirect with another state is not ours: nothing is linked
		callback("exampleapp://app.example/fitbit_callback?code=abc&state=x" + state);
		assertFalse(linked(SensorProduct.FITBIT));
		callback("exampleapp://app.example/fitbit_callback?code=abc&state=" + state);
		t.waitFor(() -> linked(SensorProduct.FITBIT));
		R2D2Client client = t.client(AppState.getInstance().getToken());
		// Besides the local state, the server must confirm the link.
		assertNotNull(client.sensorFitbitVerifyLink("zgtdiameter", null));
		t.click("action");
		t.click("Tracking Steps, Heart rate and Sleep");
		t.click("unpair_button");
		t.waitFor(() -> !linked(SensorProduct.FITBIT));
		// After unpairing, the server no longer reports the link.
		assertNull(client.sensorFitbitVerifyLink("zgtdiameter", null));
		client.close();
	}

	/** Taps the available device at this position (the list shows logos, no names). */
	private void tapAvailable(int index) {
		// The list shows logos only, so devices are picked by position and the order of each
		// project's list matters. In the default project index 1 is the scale, and in the bionic
		// project index 0 is the watch.
		ViewGroup list = (ViewGroup) t.find("available_section_list");
		list.getChildAt(index).performClick();
		t.click("available_section_title");
	}

	@Test
	public void nokiaScalePairThroughBrowserThenUnpair() throws Exception {
		t.launchInProject("default");
		t.click("topmenu_settings");
		t.click("Paired devices");
		// Fitbit, then the scale
		tapAvailable(1);
		t.click("action");
		Uri page = browserPage();
		String state = page.getQueryParameter("state");
		// the user refused access at Withings
		callback("exampleapp://app.example/nokia_callback?error=access_denied&state=" + state);
		// A denied redirect with the right state shows an error and links nothing. The action
		// button then opens the browser again.
		assertTrue(t.isShown("error"));
		assertFalse(linked(SensorProduct.NOKIA_SCALE));
		t.click("action");
		// The second browser start is read again, and the successful redirect carries the state
		// from this new page.
		state = browserPage().getQueryParameter("state");
		callback("exampleapp://app.example/nokia_callback?code=abc&state=" + state);
		t.waitFor(() -> linked(SensorProduct.NOKIA_SCALE));
		R2D2Client client = t.client(AppState.getInstance().getToken());
		assertNotNull(client.sensorNokiaScaleGetLink("default", null));
		t.click("action");
		((ViewGroup) t.find("paired_section_list")).getChildAt(0).performClick();
		t.click("paired_section_title");
		t.click("unpair_button");
		t.waitFor(() -> !linked(SensorProduct.NOKIA_SCALE));
		assertNull(client.sensorNokiaScaleGetLink("default", null));
		client.close();
	}

	@Test
	public void bionicAccountLinkThroughBrowserThenUnpair() throws Exception {
		t.launchInProject("bionic");
		t.click("topmenu_settings");
		t.click("Paired accounts");
		t.click("Tap to pair an account");
		t.click("settings_context_next");
		Uri page = browserPage();
		// The authorisation page asks for a PKCE code challenge with the S256 method.
		assertEquals("S256", page.getQueryParameter("code_challenge_method"));
		// the user refused access at BIONIC: without a code the server creates no link
		callback("exampleapp://app.example/bionic_callback?error=access_denied&state=" +
				page.getQueryParameter("state"));
		// Here the error appears asynchronously, so the test waits for it.
		t.waitFor(() -> t.isShown("error"));
		R2D2Client client = t.client(AppState.getInstance().getToken());
		assertNull(client.sensorBionicGetLink(null, false));
		t.click("action");
		callback("exampleapp://app.example/bionic_callback?code=abc&state=" +
				browserPage().getQueryParameter("state"));
		t.waitFor(() -> linked(SensorProduct.BIONIC));
		assertNotNull(client.sensorBionicGetLink(null, false));
		t.click("action");
		((ViewGroup) t.find("paired_section_list")).getChildAt(0).performClick();
		t.click("paired_section_title");
		t.click("unpair_button");
		t.waitFor(() -> !linked(SensorProduct.BIONIC));
		assertNull(client.sensorBionicGetLink(null, false));
		client.close();
	}

	@Test
	public void suuntoWatchFoundOverBluetoothIsPairedThenUnpaired() throws Exception {
		t.launchInProject("bionic");
		t.click("topmenu_settings");
		t.click("Paired devices");
		// the watch, then Fitbit
		tapAvailable(0);
		t.click("Search");
		// Bluetooth is off: the app asks the system to turn it on, and the user accepts
		Intent enable = shadowOf(t.activity()).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		BluetoothAdapter adapter = ((BluetoothManager) t.app.getSystemService(
				Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(t.activity()).receiveResult(enable, Activity.RESULT_OK, null);
		t.idle();
		// what the scan finds; only watches whose name starts with "Suunto" are listed
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(
					"00:11:22:33:44:01", "Polar H10"));
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(
					"00:11:22:33:44:02", "Suunto 9"));
		}
		t.idle();
		// The device whose name lacks the prefix never reaches the list.
		assertFalse(t.isShown("Polar H10"));
		t.click("Suunto 9");
		t.waitFor(() -> linked(SensorProduct.BIONIC_SUUNTO));
		// The linked sensor's specs keep the watch's Bluetooth address, the second address
		// scanned.
		assertTrue(AppState.getInstance().findLinkedSensor(SensorProduct.BIONIC_SUUNTO)
				.getSensorSpecs().contains("00:11:22:33:44:02"));
		t.click("OK");
		((ViewGroup) t.find("paired_section_list")).getChildAt(0).performClick();
		t.click("paired_section_title");
		// The unpair label is looked up through I18n, so the test follows the app's own string for
		// it.
		t.click(I18n.ts(t.app, "project_bionic_unpair_suunto"));
		t.waitFor(() -> !linked(SensorProduct.BIONIC_SUUNTO));
	}

	private static ScanResult scanResult(String address, String name) {
		// Builds a device with the given address and name. The ScanResult has no scan record, a
		// signal strength of -50 and a timestamp of 0.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return new ScanResult(device, null, -50, 0);
	}
}
