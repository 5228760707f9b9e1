package nl.zalleren.activitycoach.androidlib.service;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * When Firebase gives the device a new token, the app registers it at the server, so the next
 * push goes to the new token. A push that starts a read sync is tested in R2D2SyncTest.
 */
@RunWith(RobolectricTestRunner.class)
public class R2D2FirebaseMessagingServiceTest {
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
	public void newTokenIsRegisteredAndReceivesPushes() throws Exception {
		String user = t.launchInProject("zgtdiameter");
		// the phone announces its network; the first registration waits for that
		t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		t.idle();
		Robolectric.buildService(R2D2FirebaseMessagingService.class).create().get()
				.onNewToken("token-2");
		t.idle();

		// another device of the user adds a record to a table the phone watches
		LocalDateTime time = new LocalDateTime().plusHours(5);
		AppNotification notif = new AppNotification(user, time, "FitbitSyncNotificationClass");
		R2D2Client client = t.client(AppState.getInstance().getToken());
		try {
			client.writeRecord("zgtdiameter", "app_notifications", user, notif, false);
		} finally {
			client.close();
		}
		List<Map<String,String>> pushes = t.server.takePushMessages();
		assertEquals(1, pushes.size());
		assertEquals("token-2", pushes.get(0).get("fcmToken"));
		assertTrue("app_notifications".equals(pushes.get(0).get("table")));
	}
}
