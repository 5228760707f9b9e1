/*
 * Joins a user in the project and checks which notifications the planners schedule by querying
 * ProjectNotificationManager by class id. Dialogue notifications follow the goal chosen in the
 * coach dialogue, motivational messages follow the coaching setting, and Fitbit sync and battery
 * notices follow each new update. Test data is written straight into the sample database, and
 * settings are changed by storing the settings row and letting the app idle. The planners are
 * never called directly, so every check waits until they have reacted.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.sensor.fitbit.FitbitState;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitDevice;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterDbSettings;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessage;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageDefinition;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterSettings;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The ZGT Diameter planners as the scheduled project service runs them for a joined user.
 */
@RunWith(RobolectricTestRunner.class)
public class ZGTDiameterPlannersTest {
	private TestApp t;
	private String user;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
		user = t.launchInProject("zgtdiameter");
		// Waiting for the set-goal action point means each test starts after the initial planning
		// for a user who has no goal yet.
		t.waitFor(() -> t.isShown("Set your weekly goal."));
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/** A goal other than steps gets a progress dialogue the next day, 10:00 to 23:00. */
	@Test
	public void progressDialogueFollowsCyclingGoal() throws Exception {
		t.click("Set your weekly goal.");
		reply("Cycle more");
		t.waitFor(() -> dialogues().size() == 1);
		AppNotification notif = dialogues().get(0);
		LocalDate tomorrow = new LocalDate().plusDays(1);
		// Both ends of the window are fixed clock times on the day after today, whatever time the
		// test runs.
		assertEquals(tomorrow.toLocalDateTime(new LocalTime(10, 0)), notif.toLocalDateTime());
		assertEquals(tomorrow.toLocalDateTime(new LocalTime(23, 0)), notif.getEndTime());
		assertEquals("GoalProgress", DialogueNotificationClass.Data.fromNotification(notif)
				.getDialogueId());
	}

	/**
	 * A steps goal gets the weekly feedback ("Start") and a new goal (SetGoal at EVA_doel) on
	 * Monday; switching interventions off cancels them.
	 */
	@Test
	public void feedbackOnMondayForStepsGoalUntilInterventionsOff() throws Exception {
		t.click("Set your weekly goal.");
		reply("Walk more steps");
		t.waitFor(() -> dialogues().size() == 2);
		LocalDate today = new LocalDate();
		// Joda numbers the days from 1 (Monday) to 7 (Sunday). On a Wednesday (3), (8 - 3) % 7 = 5
		// days ahead gives the next Monday; on a Monday, (8 - 1) % 7 = 0 keeps today.
		LocalDate monday = today.plusDays((8 - today.getDayOfWeek()) % 7);
		// dialogues() sorts by time, so the feedback at 10:00:01 comes before the new goal at
		// 10:00:02.
		AppNotification feedback = dialogues().get(0);
		AppNotification newGoal = dialogues().get(1);
		assertEquals(monday.toLocalDateTime(new LocalTime(10, 0, 1)), feedback.toLocalDateTime());
		assertEquals(monday.plusDays(1).toLocalDateTime(new LocalTime(0, 0)),
				feedback.getEndTime());
		// The feedback notification carries no data, while the new-goal one names both its
		// dialogue and its node.
		assertNull(feedback.getData());
		assertEquals(monday.toLocalDateTime(new LocalTime(10, 0, 2)), newGoal.toLocalDateTime());
		DialogueNotificationClass.Data data = DialogueNotificationClass.Data.fromNotification(
				newGoal);
		assertEquals(Arrays.asList("SetGoal", "EVA_doel"),
				Arrays.asList(data.getDialogueId(), data.getNodeId()));

		saveSettings(s -> s.setCoachingInterventionsEnabled(false));
		// Switching interventions off must remove both planned dialogues.
		t.waitFor(() -> dialogues().isEmpty());
	}

	/**
	 * With two messages given today the next one goes to tomorrow, one at a time, from the
	 * definitions for the coached behaviour; coaching off cancels it.
	 */
	@Test
	public void messagePlannerKeepsTwoPerDayAndFollowsCoaching() throws Exception {
		LocalDate today = new LocalDate();
		withDb(db -> {
			// Two messages already stored for today, at 9:30 and 13:00, fill today's quota of two,
			// so the planner has to use tomorrow.
			for (LocalTime time : new LocalTime[] { new LocalTime(9, 30),
					new LocalTime(13, 0) }) {
				LocalDateTime scheduled = today.toLocalDateTime(time);
				ZGTDiameterMessage msg = new ZGTDiameterMessage(user, scheduled.toDateTime());
				msg.setScheduledTime(scheduled);
				msg.setMessageId("m2");
				db.insert("zgtdiameter_messages", msg);
			}
		});
		// Adding a behaviour to multicoaching is the change that makes the message planner run.
		saveSettings(s -> s.getMulticoaching().add("activity"));
		t.waitFor(() -> messages().size() == 1);
		AppNotification notif = messages().get(0);
		LocalDateTime time = notif.toLocalDateTime();
		assertEquals(today.plusDays(1), time.toLocalDate());
		// Accepts any time from 09:00 up to, but not including, 18:00 on tomorrow's date.
		assertTrue(time.getHourOfDay() >= 9 && time.getHourOfDay() < 18);
		// the only definition for activity that is neither a start nor an end message
		assertEquals("m2", JsonMapper.parse(notif.getData(), ZGTDiameterMessageDefinition.class)
				.getMessageId());

		saveSettings(s -> s.getMulticoaching().add("nutrition"));
		t.idle();
		// Adding a second behaviour must neither add nor replace the message already planned; the
		// list still holds only the earlier notification.
		assertEquals(Arrays.asList(notif), messages());

		saveSettings(s -> s.getMulticoaching().clear());
		// With multicoaching empty, every planned message is cancelled.
		t.waitFor(() -> messages().isEmpty());
	}

	/**
	 * The Fitbit monitor asks for a sync 24 hours after the last tracker sync, also for an update
	 * without device, and warns while the battery is low.
	 */
	@Test
	public void fitbitMonitorPlansSyncAndBatteryNotifications() {
		// Milliseconds are zeroed so that the expected time, lastSync plus 24 hours, is a whole
		// second and can equal the planned time exactly.
		DateTime lastSync = new DateTime().minusHours(2).withMillisOfSecond(0);
		// This first update has no device object; the sync notice must be planned anyway.
		FitbitUpdateSample update = new FitbitUpdateSample(user, new DateTime());
		update.setLastTrackerSyncTime(lastSync);
		FitbitState.getInstance().setLastUpdate(update);
		t.waitFor(() -> scheduled("FitbitSyncNotificationClass").size() == 1);
		assertEquals(lastSync.toLocalDateTime().plusHours(24),
				scheduled("FitbitSyncNotificationClass").get(0).toLocalDateTime());

		FitbitDevice device = new FitbitDevice();
		device.setBattery("Low");
		update.setDeviceObject(device);
		// The same update object, now with a device, is set again, and each setLastUpdate call
		// makes the monitor plan again.
		FitbitState.getInstance().setLastUpdate(update);
		t.waitFor(() -> scheduled("FitbitBatteryNotificationClass").size() == 1);
		device.setBattery("High");
		FitbitState.getInstance().setLastUpdate(update);
		t.waitFor(() -> scheduled("FitbitBatteryNotificationClass").isEmpty());
		// Clearing the battery warning leaves the single sync notice in place.
		assertEquals(1, scheduled("FitbitSyncNotificationClass").size());
	}

	// ----- helpers

	private void reply(String text) {
		waitLong(() -> t.isShown(text));
		t.click(text);
	}

	/** Waits up to a minute: on a busy machine dialogue jobs queue behind the database syncs. */
	private void waitLong(BooleanSupplier condition) {
		// Makes up to three waitFor attempts, with i counting 0, 1 and 2, and rethrows the third
		// failure.
		for (int i = 0; ; i++) {
			try {
				t.waitFor(condition);
				return;
			} catch (AssertionError e) {
				if (i == 2)
					throw e;
			}
		}
	}

	private List<AppNotification> scheduled(String classId) {
		return AppComponents.get(ProjectNotificationManager.class)
				.findScheduledNotificationsWithClassId(classId);
	}

	private List<AppNotification> dialogues() {
		List<AppNotification> result = scheduled("DialogueNotificationClass");
		// Sorts in place so that index 0 is the earliest notification, which requires the returned
		// list to be mutable.
		result.sort((a, b) -> a.toLocalDateTime().compareTo(b.toLocalDateTime()));
		return result;
	}

	private List<AppNotification> messages() {
		return scheduled("MotivationalMessageNotificationClass");
	}

	private interface SettingsChange {
		void apply(ZGTDiameterSettings settings);
	}

	/** Changes the stored settings as the researcher settings screen does. */
	private void saveSettings(SettingsChange change) throws Exception {
		// The settings object held in the project state is changed in place and then written to
		// the database as the update.
		ZGTDiameterDbSettings settings = ZGTDiameterState.getInstance().getSettings();
		change.apply(settings.getSettingsObj());
		withDb(db -> db.update("zgtdiameter_settings", settings));
		// Lets the app notice the stored change before the caller checks anything.
		t.idle();
	}

	private interface DbCall {
		void run(Database db) throws Exception;
	}

	private static void withDb(DbCall call) throws Exception {
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			// A new connection is opened for each call and closed even when the call throws.
			call.run(DatabaseLoader.initSampleDatabase(conn, "zgtdiameter"));
		} finally {
			conn.close();
		}
	}
}
