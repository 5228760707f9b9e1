package nl.zalleren.activitycoach.androidlib;

import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.activitycoach.androidlib.model.SensorConnectionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A linked sensor shows the top-bar sensor icon, which toggles the list of sensor states. */
@RunWith(RobolectricTestRunner.class)
public class SensorStatusTest {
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
	public void linkedFitbitShowsIconAndStateList() throws Exception {
		t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		assertFalse(t.isShown("topmenu_sensor_connection"));
		// the link made at the server (the Fitbit set-up), then saved in the app as the set-up does
		R2D2Client client = t.client(AppState.getInstance().getToken());
		client.sensorFitbitCreateLink("default", null, "code");
		client.close();
		new LinkedSensorSaver(t.activity()).linkSensor(SensorProduct.FITBIT, null, null);
		t.waitFor(() -> t.isShown("topmenu_sensor_connection"));
		assertEquals(SensorConnectionState.State.CONNECTED, AppState.getInstance()
				.getSensorConnectionState(SensorProduct.FITBIT).getState());
		s.press("topmenu_sensor_connection");
		assertTrue(t.isShown("sensor_state_list"));
		assertTrue(t.isShown("Paired"));
		s.press("topmenu_sensor_connection");
		assertFalse(t.isShown("sensor_state_list"));
	}
}
