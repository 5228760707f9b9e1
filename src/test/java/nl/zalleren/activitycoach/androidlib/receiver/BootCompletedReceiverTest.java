/*
 * Checks that a reboot brings back the scheduled sync alarm without scheduling the sync task
 * twice. The test launches the app, notes the id of the saved sync task, then tears down the
 * activity, cancels every pending alarm and resets statics before it delivers the boot broadcast.
 * Once AppInit reports it is initialized, it checks three things: the saved spec id is unchanged,
 * the scheduler holds exactly one sync task, and one of the new alarms carries that id. It ends by
 * polling the sample database for a STARTUP event.
 */
package nl.zalleren.activitycoach.androidlib.receiver;

import android.content.Intent;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.schedule.ScheduledTaskSpec;
import eu.woolplatform.utils.schedule.TaskScheduler;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.TestClock;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.service.R2D2SyncTask;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEvent;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After a reboot BootCompletedReceiver starts the app, which sets the alarms of the tasks saved
 * in AppState again (without a second sync task), and logs the start-up. The alarm itself is
 * tested in AndroidTaskSchedulerTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedReceiverTest {
	/**
	 * Created fresh in setUp and stopped in tearDown, so no app state crosses tests.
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

	/**
	 * Reads AppState's saved task list, so after the simulated reboot it sees whatever start-up
	 * restored; returns the first spec for R2D2SyncTask, or null if there is none.
	 */
	private static ScheduledTaskSpec syncSpec() {
		for (ScheduledTaskSpec spec : AppState.getInstance().getScheduledTasks()) {
			if (spec.getClassName().equals(R2D2SyncTask.class.getName()))
				return spec;
		}
		return null;
	}

	@Test
	public void rebootSetsSavedAlarmsAgainAndLogsStartup() throws Exception {
		t.launchInProject("zgtdiameter");
		TestClock clock = new TestClock(t);
		// The id from before the reboot is the reference: a newly created spec would get a
		// different id and fail the later comparison.
		ScheduledTaskSpec before = syncSpec();
		assertNotNull(before);

		// the phone restarts: the process and its alarms are gone, the app's files stay
		t.controller.pause().stop().destroy();
		t.controller = null;
		// Without this cancel the pre-reboot alarm would still be listed and could satisfy the
		// armed check on its own.
		for (ShadowAlarmManager.ScheduledAlarm a : clock.alarms().getScheduledAlarms()) {
			t.app.getSystemService(android.app.AlarmManager.class).cancel(a.operation);
		}
		TestApp.resetStatics();
		// The receiver is called directly rather than through a broadcast; start-up is polled for
		// completion before any state is read.
		new BootCompletedReceiver().onReceive(t.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		t.waitFor(AppInit::isInitialized);

		assertEquals(before.getId(), syncSpec().getId());
		// A second sync task scheduled at boot would make this size 2.
		assertEquals(1, AppComponents.get(TaskScheduler.class)
				.findTasksWithClass(R2D2SyncTask.class).size());
		// Set if any alarm targets ScheduledTaskReceiver and its data string ends with the saved
		// spec id; all other alarms are ignored.
		boolean armed = false;
		for (ShadowAlarmManager.ScheduledAlarm a : clock.alarms().getScheduledAlarms()) {
			Intent intent = shadowOf(a.operation).getSavedIntent();
			armed |= intent.getComponent().getClassName().equals(
					ScheduledTaskReceiver.class.getName()) &&
					intent.getDataString().endsWith(before.getId());
		}
		assertTrue(armed);
		t.waitFor(() -> !startupEvents().isEmpty());
	}

	/**
	 * Opens its own connection and closes it in finally, selecting only STARTUP events; checked
	 * exceptions are wrapped so the method can be polled from a lambda.
	 */
	private static List<UserInteractionEvent> startupEvents() {
		try {
			DatabaseConnection conn = DatabaseLoader.openConnection();
			try {
				return DatabaseLoader.initSampleDatabase(conn, "zgtdiameter").select(
						new UserInteractionEventTable(), new DatabaseCriteria.Equal("type",
						UserInteractionEvent.Type.STARTUP.toString()), 0, null);
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
