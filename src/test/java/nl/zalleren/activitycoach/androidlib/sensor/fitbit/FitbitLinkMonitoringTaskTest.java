/*
 * Checks the tracker link's whole monitoring cycle: creation, battery state, the periodic check,
 * and removal. The test creates the link at the server and saves it locally with four read scopes,
 * then waits until AppState lists it. It inserts a tracker update with battery "Low" into the
 * sample database and waits for the connection state to show battery 15. Advancing the clock by 16
 * minutes twice gives two link checks. After the first the link must remain; after the server link
 * is deleted, the second must unlink it, post the removal notification and drop the monitoring
 * task.
 */
package nl.zalleren.activitycoach.androidlib.sensor.fitbit;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonMapper;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.util.Arrays;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.TestClock;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkedSensorSpecs;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitDevice;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * While Fitbit is linked, its tracker updates set the sensor state and the link is
 * verified at the server every 15 minutes; when the server no longer has it, the app unlinks
 * Fitbit and tells the user.
 */
@RunWith(RobolectricTestRunner.class)
public class FitbitLinkMonitoringTaskTest {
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
	public void linkRemovedAtServerUnlinksFitbitAndNotifies() throws Exception {
		String user = t.launchInProject("zgtdiameter");
		// Uses the app's own token, so server changes made here are seen by the app's checks.
		R2D2Client client = t.client(AppState.getInstance().getToken());
		try {
			// Created at the server first so that the first check finds the link still present.
			client.sensorFitbitCreateLink("zgtdiameter", null, "auth-code");
			FitbitLinkedSensorSpecs specs = new FitbitLinkedSensorSpecs();
			specs.setReadScopes(Arrays.asList("activity", "heartrate", "sleep", "weight"));
			new LinkedSensorSaver(t.app).linkSensor(SensorProduct.FITBIT,
					JsonMapper.generate(specs), null);
			// Linking completes asynchronously.
			t.waitFor(() -> AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT) != null);
			// the server's Fitbit sync brings a tracker update; the sensor icon shows its battery
			FitbitUpdateSample update = new FitbitUpdateSample(user, new DateTime());
			FitbitDevice device = new FitbitDevice();
			device.setBattery("Low");
			update.setDeviceObject(device);
			// Written straight into the local sample table that the server's sync would fill.
			DatabaseConnection conn = DatabaseLoader.openConnection();
			try {
				DatabaseLoader.initSampleDatabase(conn, "zgtdiameter").insert(
						"fitbit_updates_v1", update);
			} finally {
				conn.close();
			}
			// Expects the text "Low" to become battery level 15.
			t.waitFor(() -> AppState.getInstance().getSensorConnectionState(
					SensorProduct.FITBIT).getBattery() == 15);
			TaskScheduler scheduler = AppComponents.get(TaskScheduler.class);
			// Exactly one task: linking must not schedule a duplicate monitor.
			assertEquals(1, scheduler.findTasksWithClass(FitbitLinkMonitoringTask.class).size());

			TestClock clock = new TestClock(t);
			// Sixteen minutes passes one check with a minute of margin.
			clock.advanceMinutes(16);
			// still linked at the server: nothing changes
			assertNotNull(AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT));

			// Removing the server link makes the next check's verification fail.
			client.sensorFitbitDeleteLink("zgtdiameter", null);
			clock.advanceMinutes(16);
			t.waitFor(() -> AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT) == null);
			assertTrue(clock.notifications().stream().anyMatch(n ->
					"The connection with Fitbit has been removed.".equals(TestClock.text(n))));
			assertTrue(scheduler.findTasksWithClass(FitbitLinkMonitoringTask.class).isEmpty());
		} finally {
			// Closed in finally so a failed assertion still releases the client.
			client.close();
		}
	}
}
