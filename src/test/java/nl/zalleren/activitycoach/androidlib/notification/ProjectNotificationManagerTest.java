/*
 * Schedules two notifications of one class, at one and three minutes from now, cancels the earlier
 * one, then moves a TestClock forward to see which fire. A local broadcast receiver counts
 * NOTIFICATIONS_UPDATED messages, and the content intent of the shown notification is checked to
 * open MainActivity with no extras.
 */
package nl.zalleren.activitycoach.androidlib.notification;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.TestClock;
import nl.zalleren.activitycoach.zgtdiameter.FitbitSyncNotificationClass;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scheduled project notification is shown by its class at its alarm time and opens
 * MainActivity without extras; a cancelled one is never shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectNotificationManagerTest {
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
	public void notificationShowsAtAlarmTimeAndCancelledOneNever() throws Exception {
		String user = t.launchInProject("zgtdiameter");
		AtomicInteger updates = new AtomicInteger();
		// The AtomicInteger lets the receiver callback and the final assertion share one count.
		LocalBroadcastManager.getInstance(t.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.incrementAndGet();
			}
		}, new IntentFilter("nl.zalleren.activitycoach.NOTIFICATIONS_UPDATED"));
		ProjectNotificationManager manager = AppComponents.get(ProjectNotificationManager.class);
		String classId = new FitbitSyncNotificationClass().getNotificationClassId();
		LocalDateTime now = new LocalDateTime();
		AppNotification early = new AppNotification(user, now.plusMinutes(1), classId);
		early.setAlarmTime(now.plusMinutes(1));
		AppNotification later = new AppNotification(user, now.plusMinutes(3), classId);
		later.setAlarmTime(now.plusMinutes(3));
		manager.postScheduleNotification(t.app, early, null);
		manager.postScheduleNotification(t.app, later, null);
		// idle runs the posted scheduling before the cancel is posted, so the cancel acts on a
		// notification that is already stored.
		t.idle();
		manager.postCancelNotification(t.app, early, null);
		t.idle();

		TestClock clock = new TestClock(t);
		// At two minutes the cancelled one is past due but must stay hidden, and the later one is
		// not due yet. Only the later one is still scheduled.
		clock.advanceMinutes(2);
		assertTrue(clock.notifications().isEmpty());
		assertEquals(1, manager.findScheduledNotificationsWithClassId(classId).size());

		// At four minutes the later one's alarm time has passed. It is shown asynchronously, so
		// the test waits for it.
		clock.advanceMinutes(2);
		t.waitFor(() -> !clock.notifications().isEmpty());
		List<Notification> shown = clock.notifications();
		assertEquals(1, shown.size());
		assertEquals(t.app.getString(nl.zalleren.activitycoach.zgtdiameter.R.string.notif_fitbit_sync),
				TestClock.text(shown.get(0)));
		// The stored copy of the later notification, matched by ID, is marked as triggered.
		assertTrue(AppState.getInstance().getScheduledNotifications().stream()
				.anyMatch(n -> n.getId().equals(later.getId()) && n.isAlarmTriggered()));
		assertTrue(updates.get() > 0);
		// getSavedIntent reads the intent wrapped in the notification's PendingIntent.
		Intent open = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertNull(open.getExtras());
	}
}
