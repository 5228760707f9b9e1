/*
 * Launches the project as a joined user and drives its screens through the view ids and visible
 * texts that TestApp finds. This covers the tab bar, the "+" menu, the list of action points on
 * the overview, the activity and food tabs, the day curve keypad and the coach dialogues. Test
 * data is written into the sample database or posted through the notification manager, and
 * settings are changed by storing the settings row. Tests that depend on the time fix Joda's
 * clock. Most checks poll with waitFor, or with the longer waitLong for dialogue replies, because
 * the app reacts to these changes on its own.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import nl.zalleren.activitycoach.androidlib.fragment.ActivityCoachFragment;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.json.JsonMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.LinkedSensorSaver;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.fragment.logbook.LogbookEditFragment;
import nl.zalleren.activitycoach.androidlib.notification.ProjectNotificationManager;
import nl.zalleren.activitycoach.androidlib.sensor.fitbit.FitbitState;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.activitycoach.zgtdiameter.DialogueNotificationClass;
import nl.zalleren.activitycoach.zgtdiameter.R;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.client.model.widget.ActivityLog;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.project.zgtdiameter.ManualGlucoseSampleTable;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterDbSettings;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessage;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageDefinition;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterMessageTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitLinkedSensorSpecs;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;
import nl.zalleren.r2d2.client.sensor.fitbit.api.FitbitDevice;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ZGT Diameter screens, driven from the app's start as a joined user.
 */
@RunWith(RobolectricTestRunner.class)
public class ZGTDiameterScreensTest {
	/**
	 * Action point texts, used both as expected values and as click targets.
	 */
	private static final String SET_GOAL = "Set your weekly goal.";
	private static final String LINK_FITBIT = "Connect your Fitbit.";

	private TestApp t;
	private String user;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
		user = t.launchInProject("zgtdiameter");
		// Waiting for the connect point means each test starts with the initial action points
		// already built.
		t.waitFor(() -> actionPoints().contains(LINK_FITBIT));
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/** Overview first, the three tabs, and the "+" menu. */
	@Test
	public void mainFrameOpensTabsAndAddMenu() {
		// The tab indexes follow the order of icon_layout's children: 0 overview, 1 activity, 2
		// glucose, 3 food diary.
		assertTrue(shows(ZGTDiameterOverviewFragment.class));
		tab(1);
		assertTrue(shows(ZGTDiameterActivityFragment.class));
		tab(2);
		assertTrue(shows(GlucoseFragment.class));
		tab(3);
		assertTrue(shows(ZGTDiameterFoodDiaryFragment.class));
		tab(0);
		assertTrue(shows(ZGTDiameterOverviewFragment.class));
		openAddMenu();
		assertTrue(t.isShown("Enter day curve"));
		assertTrue(t.isShown("Add activity"));
	}

	/**
	 * Action points sorted by priority: a coach dialogue adds one, "connect Fitbit" opens
	 * the settings, and a linked Fitbit reports its battery and its last sync.
	 */
	@Test
	public void overviewOrdersActionPoints() throws Exception {
		// In the starting order, setting the goal comes before connecting Fitbit.
		assertEquals(Arrays.asList(SET_GOAL, LINK_FITBIT), actionPoints());
		// without a goal the planner keeps only the first SetGoal dialogue (no node)
		postDialogueNotification("SetGoal", null);
		// The coach message point is added last, after the two existing points.
		t.waitFor(() -> actionPoints().size() == 3);
		assertEquals(Arrays.asList(SET_GOAL, LINK_FITBIT,
				"You have a new message from your coach."), actionPoints());
		t.click(LINK_FITBIT);
		// Connecting opens the settings screen, recognised by its Researcher access entry.
		t.waitFor(() -> t.isShown("Researcher access"));

		// a linked Fitbit that last synced two days ago with a low battery
		linkFitbit();
		FitbitUpdateSample update = new FitbitUpdateSample(user, new DateTime());
		// 50 hours is 2 full days plus 2 hours, and the text reports it as 2 days.
		update.setLastTrackerSyncTime(new DateTime().minusHours(50));
		FitbitDevice device = new FitbitDevice();
		device.setBattery("Low");
		update.setDeviceObject(device);
		FitbitState.getInstance().setLastUpdate(update);
		t.waitFor(() -> actionPoints().size() == 4);
		// Once Fitbit is linked the connect point is gone, and the battery and sync points sit
		// between the goal point and the coach point.
		assertEquals(Arrays.asList(SET_GOAL, "The battery of your Fitbit is low.",
				"Your Fitbit has not synchronised for 2 days.",
				"You have a new message from your coach."), actionPoints());
	}

	/**
	 * Today's entered minutes per activity (an entry opens the logbook); with Fitbit
	 * linked the steps chart shows and opens the day chart.
	 */
	@Test
	public void activityTabShowsEnteredMinutesAndOpensLogbook() throws Exception {
		// An entry from 06:00 to 06:30, which the cycling row must show as 30 minutes.
		ActivityLog log = new ActivityLog(user, new LocalDate(), new LocalTime(6, 0),
				new LocalTime(6, 30));
		log.setActivityName("cycling");
		withDb(db -> db.insert("activity_log", log));
		tab(1);
		// Every activity row has a child with the same minutes id, so the value is read inside the
		// row that was found.
		View cycling = t.find("activity_cycling");
		t.waitFor(() -> ((TextView) cycling.findViewById(R.id.minutes)).getText()
				.toString().equals("30 minutes"));
		assertEquals("0 minutes", ((TextView) t.find("activity_swimming")
				.findViewById(R.id.minutes)).getText().toString());
		// Without a linked Fitbit, the tab shows a link prompt instead of the steps chart.
		assertTrue(t.isShown("link_fitbit_text"));
		t.click("Cycling");
		t.waitFor(() -> shows(ZGTDiameterLogbookFragment.class));
		t.activity().onBackPressed();
		t.idle();

		linkFitbit();
		// Linking swaps the prompt for the chart panel.
		t.waitFor(() -> t.isShown("activity_chart_panel") && !t.isShown("link_fitbit_text"));
		t.click("activity_chart_panel");
		t.waitFor(() -> shows(ZGTDiameterActivityDayChartFragment.class));
	}

	/** "Add activity" opens the logbook editor, or says the day is full. */
	@Test
	public void addActivityOpensEditorOrReportsFullDay() throws Exception {
		openAddMenu();
		t.click("Add activity");
		t.waitFor(() -> shows(LogbookEditFragment.class));
		// The editor must open inside the project's dialog container.
		assertTrue(t.isShown("zgtdiameter_dialog"));
		t.activity().onBackPressed();
		t.idle();
		// An entry ending at 00:00 leaves the logbook full for today, so the next "Add activity"
		// shows the alert instead of the editor.
		withDb(db -> db.insert("activity_log", new ActivityLog(user, new LocalDate(),
				new LocalTime(6, 0), new LocalTime(0, 0))));
		openAddMenu();
		t.click("Add activity");
		// Robolectric's shadow keeps the alert dialog shown most recently, which is how the test
		// finds it.
		t.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("You have completed your logbook for today.",
				shadowOf(alert).getMessage().toString());
		assertFalse(shows(LogbookEditFragment.class));
	}

	/** The day curve keypad refuses values out of range and saves one in tenths. */
	@Test
	public void dayCurveValueIsCheckedAndSaved() throws Exception {
		openAddMenu();
		t.click("Enter day curve");
		t.waitFor(() -> t.isShown("numeric_keypad"));
		for (String key : new String[] { "num_0", "decimal_enabled", "num_5", "save" })
			t.click(key);
		// The keys typed are 0, the decimal point and 5, giving 0.5, which is below 0.6, so saving
		// shows the range error.
		assertEquals("Enter a value between 0.6 and 33.3.", t.text("input_error"));
		// Three backspaces remove the three keys of 0.5; then 7.5 is entered and saved.
		for (String key : new String[] { "backspace", "backspace", "backspace", "num_7",
				"decimal_enabled", "num_5", "save" })
			t.click(key);
		t.waitFor(() -> !t.isShown("numeric_keypad"));
		List<UShortSample> saved = new ArrayList<>();
		withDb(db -> saved.addAll(db.select(new ManualGlucoseSampleTable(),
				new DatabaseCriteria.Equal("user", user), 0, null)));
		assertEquals(1, saved.size());
		// 7.5 is stored in tenths, as 75.
		assertEquals(75, (int) saved.get(0).getValue());
	}

	/** The food diary follows the steps/calories setting for its nutrient values. */
	@Test
	public void foodTabFollowsStepsCaloriesSetting() throws Exception {
		tab(3);
		t.click("Netherlands");
		// The diary fragment is kept, so its nutrient visibility can be polled after the setting
		// changes.
		ZGTDiameterFoodDiaryFragment diary = t.activity().getMainFragment()
				.findFragmentForClass(ZGTDiameterFoodDiaryFragment.class);
		assertTrue(diary.isNutrientsVisible());
		ZGTDiameterDbSettings settings = ZGTDiameterState.getInstance().getSettings();
		settings.getSettingsObj().setStepsCaloriesVisible(false);
		withDb(db -> db.update("zgtdiameter_settings", settings));
		// The diary must hide its nutrient values once the app has seen the stored setting.
		t.waitFor(() -> !diary.isNutrientsVisible());
	}

	/**
	 * The coach sets the weekly goal through reply buttons and typed text; a later
	 * dialogue schedules a reminder for 10:00 the next day.
	 */
	@Test
	public void coachingDialogueSetsGoalAndReminder() throws Exception {
		t.click(SET_GOAL);
		reply("Cycle more");
		// After "Cycle more", a text field with a submit button takes the place of reply buttons
		// for the minutes.
		waitLong(() -> t.isShown("submit_button"));
		t.type("edit_text", "30");
		t.click("submit_button");
		reply("5 days");
		reply("Thanks");
		t.waitFor(() -> t.isShown("week_goal_text"));
		assertEquals("Cycle 30 minutes on 5 days", t.text("week_goal_text"));
		// Once the goal is set, the set-goal action point must disappear.
		t.waitFor(() -> !actionPoints().contains(SET_GOAL));

		postDialogueNotification("Start", "NotAchieved");
		reply("You have a new message from your coach.");
		reply("Remind me tomorrow");
		// Choosing the reminder schedules a separate reminder notification.
		t.waitFor(() -> !scheduled("DialogueReminderNotificationClass").isEmpty());
		AppNotification reminder = scheduled("DialogueReminderNotificationClass").get(0);
		// The reminder is due at 10:00 tomorrow, whatever the current time is.
		assertEquals(new LocalDate().plusDays(1).toLocalDateTime(new LocalTime(10, 0)),
				reminder.toLocalDateTime());
		// The notification data is JSON, and its notificationText field holds the reminder text.
		assertEquals("Today is a new chance to work on your goal.", JsonMapper.parse(
				reminder.getData(), Map.class).get("notificationText"));
		t.waitFor(() -> t.isShown("week_goal_text"));
	}

	/**
	 * "Not yesterday" in the goal progress dialogue stores that the goal was not
	 * reached, so the planner moves the next one to tomorrow and the action point goes.
	 */
	@Test
	public void goalProgressNotYesterdayStoresAnswer() throws Exception {
		// 10:00 on the day after a cycling goal was set, when the planner's progress dialogue is due
		LocalDate today = new LocalDate().plusDays(1);
		// Joda's clock is fixed to this moment, so the app and the test both see the day after the
		// real date as today.
		DateTimeUtils.setCurrentMillisFixed(today.toLocalDateTime(new LocalTime(10, 0))
				.toDateTime().getMillis());
		// The goal is recorded one day before the fixed clock, which is 10:00 on the real current
		// date.
		VariableHistorySample goal = new VariableHistorySample(user, new DateTime().minusDays(1));
		goal.setVariable("doeltype");
		goal.setValueObject("fietsen");
		withDb(db -> db.insert(VariableHistoryTable.NAME, goal));
		postDialogueNotification("GoalProgress", null);
		reply("You have a new message from your coach.");
		reply("Not yesterday");
		t.waitFor(() -> !scheduled("DialogueNotificationClass").isEmpty());
		// After the "not yesterday" answer, the next progress dialogue is due at 10:00 on the day
		// after the fixed today, two days after the real date.
		assertEquals(today.plusDays(1).toLocalDateTime(new LocalTime(10, 0)),
				scheduled("DialogueNotificationClass").get(0).toLocalDateTime());
		assertFalse(actionPoints().contains("You have a new message from your coach."));
		assertEquals(Boolean.FALSE, ACWoolState.getUserService().getVariableStore()
				.getValue("doelbehaald"));
	}

	/** A due motivational message pops up; "like" is saved and closes it. */
	@Test
	public void motivationalMessagePopUpSavesChoice() throws Exception {
		ZGTDiameterDbSettings settings = ZGTDiameterState.getInstance().getSettings();
		// Adding activity to multicoaching makes the message planner schedule one message.
		settings.getSettingsObj().getMulticoaching().add("activity");
		withDb(db -> db.update("zgtdiameter_settings", settings));
		t.waitFor(() -> !scheduledMessages().isEmpty());
		AppNotification notif = scheduledMessages().get(0);
		ZGTDiameterMessageDefinition def = JsonMapper.parse(
				notif.getData(), ZGTDiameterMessageDefinition.class);
		// Moves the fixed clock one minute past the planned time, so the message's alarm counts as
		// due.
		DateTimeUtils.setCurrentMillisFixed(notif.toLocalDateTime().plusMinutes(1).toDateTime()
				.getMillis());
		fireDueAlarms();
		t.waitFor(() -> t.isShown("like"));
		// The pop-up must show the text of the definition carried in the notification data.
		assertEquals(def.getText(), ((TextView) t.find("zgtdiameter_message_dialog")
				.findViewById(R.id.text)).getText().toString());
		t.click("like");
		t.waitFor(() -> !t.isShown("zgtdiameter_message_dialog"));
		List<ZGTDiameterMessage> messages = new ArrayList<>();
		withDb(db -> messages.addAll(db.select(new ZGTDiameterMessageTable(),
				new DatabaseCriteria.Equal("user", user), 0, null)));
		assertEquals(1, messages.size());
		assertEquals("like", messages.get(0).getCloseButton());
		// Opening the pop-up must store when it was opened in the message's extra data.
		assertNotNull(messages.get(0).parseExtraData().getOpenedTime());
	}

	// ----- helpers

	private void tab(int index) {
		((ViewGroup) t.find("icon_layout")).getChildAt(index).performClick();
		// Lets the tab switch finish before callers check which fragment is visible.
		t.idle();
	}

	/**
	 * idle lets the menu appear before callers look for its entries.
	 */
	private void openAddMenu() {
		// the "+" is a toggle button: a click, not a toggle, opens the menu
		t.find("action_button").performClick();
		t.idle();
	}

	private boolean shows(Class<? extends ActivityCoachFragment> cls) {
		Fragment f = t.activity().getMainFragment().findFragmentForClass(cls);
		// A fragment that is found but not visible counts as not shown.
		return f != null && f.isVisible();
	}

	/**
	 * Reply buttons can appear late, so each one is waited for with the longer wait before it is
	 * clicked.
	 */
	private void reply(String text) {
		waitLong(() -> t.isShown(text));
		t.click(text);
	}

	/** Waits up to a minute: on a busy machine dialogue jobs queue behind the database syncs. */
	private void waitLong(BooleanSupplier condition) {
		// Retries waitFor for three rounds, giving up on the third failure.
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

	/**
	 * Returns the texts of the action points in display order. It returns an empty list when the
	 * container is absent, and skips rows without a text child.
	 */
	private List<String> actionPoints() {
		List<String> result = new ArrayList<>();
		View container = t.find("notification_container");
		if (container == null)
			return result;
		ViewGroup group = (ViewGroup) container;
		for (int i = 0; i < group.getChildCount(); i++) {
			TextView text = group.getChildAt(i).findViewById(R.id.text);
			if (text != null)
				result.add(text.getText().toString());
		}
		return result;
	}

	/** Links Fitbit at the server and in the app, as the pairing screens do. */
	private void linkFitbit() throws Exception {
		// The server link is made first, with a client built from the current token, and the
		// client is closed even if the call fails.
		R2D2Client client = t.client(AppState.getInstance().getToken());
		try {
			client.sensorFitbitCreateLink("zgtdiameter", null, "auth-code");
		} finally {
			client.close();
		}
		FitbitLinkedSensorSpecs specs = new FitbitLinkedSensorSpecs();
		specs.setReadScopes(Arrays.asList("activity"));
		// Then the app stores the linked sensor with the activity read scope, and idle lets the
		// screens react.
		new LinkedSensorSaver(t.app).linkSensor(SensorProduct.FITBIT, JsonMapper.generate(specs),
				null);
		t.idle();
	}

	/** Posts a coach dialogue due now, as the planners and the demo menu do. */
	private void postDialogueNotification(String dialogueId, String nodeId) {
		AppNotification notif = new AppNotification(user, new LocalDateTime(),
				"DialogueNotificationClass");
		notif.setPriority(200);
		// The alarm time is set to now, so the notification is due as soon as it is posted.
		notif.setAlarmTime(new LocalDateTime());
		DialogueNotificationClass.Data data = new DialogueNotificationClass.Data();
		data.setDialogueId(dialogueId);
		data.setNodeId(nodeId);
		notif.setData(JsonMapper.generate(data));
		notifications().postScheduleNotification(t.app, notif, null);
		t.idle();
	}

	private List<AppNotification> scheduled(String classId) {
		return notifications().findScheduledNotificationsWithClassId(classId);
	}

	private ProjectNotificationManager notifications() {
		return AppComponents.get(ProjectNotificationManager.class);
	}

	private List<AppNotification> scheduledMessages() {
		return scheduled("MotivationalMessageNotificationClass");
	}

	/**
	 * Delivers due alarms by hand, because the shadow AlarmManager never fires them by itself.
	 */
	private void fireDueAlarms() throws Exception {
		AlarmManager am = (AlarmManager) t.app.getSystemService(Context.ALARM_SERVICE);
		// The list is copied because cancel removes alarms from the shadow's list while the loop
		// runs.
		for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(
				shadowOf(am).getScheduledAlarms())) {
			// Each alarm at or before the fixed clock is cancelled and its PendingIntent sent, as
			// delivery would do.
			if (alarm.getTriggerAtMs() <= DateTimeUtils.currentTimeMillis()) {
				am.cancel(alarm.operation);
				alarm.operation.send();
			}
		}
		t.idle();
	}

	private interface DbCall {
		void run(Database db) throws Exception;
	}

	private static void withDb(DbCall call) throws Exception {
		DatabaseConnection conn = DatabaseLoader.openConnection();
		// Opens a new connection for each call and closes it even when the call throws.
		try {
			call.run(DatabaseLoader.initSampleDatabase(conn, "zgtdiameter"));
		} finally {
			conn.close();
		}
	}
}
