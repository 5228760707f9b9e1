/*
 * Checks the sync task's five-minute cycle. The test launches on the mobile network, where no log
 * may be uploaded. It switches the shadow connectivity to Wi-Fi and broadcasts the change.
 * Advancing the clock by 4 minutes must not upload yet, while 1.5 more crosses the next run. That
 * run must upload today's log containing the task's start line, and user_interaction records must
 * reach the server.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.nio.charset.StandardCharsets;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.TestClock;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEvent;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every 5 minutes the sync task uploads the app's log
 * files, only on Wi-Fi, and syncs the project database, which carries the usage events.
 */
@RunWith(RobolectricTestRunner.class)
public class R2D2SyncTaskTest {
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
	public void syncEveryFiveMinutesUploadsLogsOnWifiAndUsageEvents() throws Exception {
		String user = t.launchInProject("zgtdiameter");
		String device = AppState.getInstance().getDeviceId(t.app);
		// The server's log key uses this dash format.
		String today = new LocalDate().toString("yyyy-MM-dd");
		// the first sync ran at start, on the mobile network: no log upload
		assertNull(t.server.getMobileLog("ZGTDIAMETER", device, today, false));

		ConnectivityManager cm = (ConnectivityManager) t.app.getSystemService(
				Context.CONNECTIVITY_SERVICE);
		// Only the network info changes; the broadcast is what tells the app's receivers.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
				NetworkInfo.State.CONNECTED));
		t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestClock clock = new TestClock(t);
		// At 4 minutes the next five-minute run has not yet happened, so the log must still be
		// absent.
		clock.advanceMinutes(4);
		assertNull(t.server.getMobileLog("ZGTDIAMETER", device, today, false));
		// 4 + 1.5 = 5.5 minutes, past the run at 5.
		clock.advanceMinutes(1.5);

		// The upload finishes asynchronously, so the result is polled rather than read at once.
		t.waitFor(() -> t.server.getMobileLog("ZGTDIAMETER", device, today, false) != null);
		assertTrue(new String(t.server.getMobileLog("ZGTDIAMETER", device, today, false),
				StandardCharsets.UTF_8).contains("Start R2D2 sync task"));
		R2D2Client client = t.client(AppState.getInstance().getToken());
		try {
			// Polls the server with the app's token until the user's interaction events appear;
			// checked exceptions are wrapped for the lambda.
			t.waitFor(() -> {
				try {
					return !client.getRecords("zgtdiameter", "user_interaction", user,
							UserInteractionEvent.class, false).isEmpty();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
		} finally {
			client.close();
		}
	}
}
