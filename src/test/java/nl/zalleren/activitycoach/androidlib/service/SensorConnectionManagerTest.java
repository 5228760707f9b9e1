/*
 * Drives a SensorConnectionManager with state reports for a linked scale and counts the
 * notifications that Robolectric's shadow NotificationManager still holds. The scale is linked
 * through AppState before the manager sees any report. The test then walks the scale through
 * disconnected, connected, disconnected and connected. After each step it compares the warning
 * count with a baseline taken at the start and checks the AppState flag for the sensor state list.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState.State;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.SensorProduct;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Only a watched sensor that drops from connected raises the "sensor_disconnected"
 * warning (and opens the state list); reconnecting takes both away again.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorConnectionManagerTest {
	/**
	 * Created fresh by setUp for each test and stopped again by tearDown.
	 */
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	private List<Notification> warnings() {
		NotificationManager nm = (NotificationManager) t.app.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The shadow returns the notifications that are currently posted, and a cancelled one
		// drops out of the list; that is how the reconnect step sees its warning taken away.
		return shadowOf(nm).getAllNotifications();
	}

	@Test
	public void warnsOnlyWhenAWatchedConnectedSensorDrops() throws Exception {
		String user = t.launchInProject("default");
		AppState state = AppState.getInstance();
		LinkedSensor scale = new LinkedSensor(user, new DateTime());
		scale.setId("scale1");
		scale.setSensor(SensorProduct.NOKIA_SCALE);
		scale.setLinked(true);
		// The link has to exist before the manager gets a report, because a sensor that is not
		// linked is ignored, as the MOX2 check at the end shows.
		state.setLinkedSensor(t.app, scale);
		SensorConnectionManager manager = new SensorConnectionManager(t.app);
		// Launching the project may already have posted notifications, so every count below is
		// checked relative to this baseline.
		int before = warnings().size();

		// a first report counts as not connected before, so it does not warn
		manager.setSensorState(new SensorConnectionState(scale, State.DISCONNECTED, "off"));
		assertEquals(before, warnings().size());
		manager.setSensorState(new SensorConnectionState(scale, State.CONNECTED, "on"));
		manager.setSensorState(new SensorConnectionState(scale, State.DISCONNECTED, "off"));
		// Only connected followed by disconnected warns, so the count goes from before to before +
		// 1 and the new warning sits at index before.
		assertEquals(before + 1, warnings().size());
		assertEquals("Disconnected", warnings().get(before).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(state.isSensorStateListVisible());

		manager.setSensorState(new SensorConnectionState(scale, State.CONNECTED, "on"));
		// Reconnecting cancels the warning, so the count falls back to the baseline, and the state
		// list is hidden again.
		assertEquals(before, warnings().size());
		assertFalse(state.isSensorStateListVisible());

		// a sensor that is not linked is ignored
		LinkedSensor other = new LinkedSensor(user, new DateTime());
		other.setSensor(SensorProduct.MOX2);
		manager.setSensorState(new SensorConnectionState(other, State.CONNECTED, "on"));
		// A product that was never linked gets no stored state at all, not even CONNECTED.
		assertNull(state.getSensorConnectionState(SensorProduct.MOX2));
	}
}
