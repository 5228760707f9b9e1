/*
 * Tests the home screen in two projects. The first test checks that the default project's widgets
 * start at zero, inserts today's steps and resting heart rate locally, and sends the sync-complete
 * broadcast so the widgets show the new values; it then opens the steps module from its widget.
 * The second test starts the SmartWork home through ModuleSteps, posts a home-agent notification,
 * answers it, and waits until no notification of that class is still active.
 */
package nl.zalleren.activitycoach.androidlib.fragment.home;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.woolplatform.utils.AppComponents;

import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.fragment.activity.PhysicalActivityDayChartFragment;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitHeartRateDaySampleTable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The home screen shows a widget per module, refreshed when a sync has read new data, and
 * an active home-agent notification as an agent message with reply buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {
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
	public void widgetsShowTodayAfterASyncReadAndOpenTheirModule() throws Exception {
		String user = t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		// Before any data exists, both widgets show zero.
		assertTrue(t.isShown("0 / 10 000"));
		assertTrue(t.isShown("0 bpm"));
		// The rows go only into the local tables, so the broadcast that follows is what makes the
		// widgets read them.
		s.insertLocal("default", new FitbitActivitySampleTable("steps_day").getName(),
				new FloatSample(user, new DateTime().withTimeAtStartOfDay(), 4321));
		FitbitHeartRateDaySample heart = new FitbitHeartRateDaySample(user,
				new LocalDate().toLocalDateTime(LocalTime.MIDNIGHT));
		heart.setValue("{\"restingHeartRate\":61,\"heartRateZones\":[]}");
		s.insertLocal("default", FitbitHeartRateDaySampleTable.NAME, heart);
		// what the synchroniser sends when it has read records from the server
		LocalBroadcastManager.getInstance(t.app).sendBroadcast(
				new Intent("nl.zalleren.activitycoach.DATABASE_READ_SYNC_COMPLETE"));
		// Lets the widget refresh that the broadcast triggers run before the texts are checked.
		s.settle();
		assertTrue(t.isShown("4 321 / 10 000"));
		assertTrue(t.isShown("61 bpm"));
		s.press("Steps");
		assertNotNull(t.findFragment(PhysicalActivityDayChartFragment.class));
		assertEquals("4 321", t.text("goal_steps_current"));
	}

	@Test
	public void homeAgentNotificationRunsItsDialogueUntilTheLastReply() throws Exception {
		ModuleSteps s = new ModuleSteps(t);
		// Used here instead of launchInProject; it also returns the user id.
		String user = s.launchSmartWorkHome();
		s.postHomeAgentNotification(user, "amelia-intervention-goal-achieved-notification",
				"project_smartwork_plan_reminder");
		t.waitFor(() -> t.isShown("Well done, you reached your goal today!"));
		// Thanks is the last reply, and the message leaves the screen as soon as it is pressed.
		s.press("Thanks");
		assertFalse(t.isShown("Well done, you reached your goal today!"));
		// The notification is ended only after the reply has been handled, so the test waits until
		// no notification with the home-agent class id is active at the current time.
		t.waitFor(() -> AppComponents.get(ProjectNotificationManager.class)
				.findActiveNotificationsWithClassId(new HomeAgentNotificationClass()
				.getNotificationClassId(), new DateTime()).isEmpty());
	}
}
