/*
 * Schedules the default project's demo questionnaire directly with the questionnaire manager and
 * drives it from the posted notification under Robolectric. One test answers every question and
 * reads the stored questionnaire_data row with its answers in order. Two others stop the activity
 * partway through, cancel all scheduled questionnaires and rebuild MainActivity from its saved
 * state. They then check that no question screen comes back. These two share the open and recreate
 * helpers.
 */
package nl.zalleren.activitycoach.androidlib.questionnaire;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import eu.woolplatform.utils.AppComponents;

import java.util.ArrayList;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.notification.AppNotification;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.model.questionnaire.QuestionnaireDataTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A scheduled questionnaire posts a message notification and shows its questions one by
 * one over the main screen; the answer "No" skips the activities question, and the answers are
 * stored in questionnaire_data.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionnaireFlowTest {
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
	public void answersAreRoutedAndStored() throws Exception {
		String user = t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		LocalDateTime now = new LocalDateTime();
		// as the demo menu item and the schedulers do
		AppComponents.get(QuestionnaireManager.class).scheduleQuestionnaire(t.app, user,
				"demo_questionnaire", now, null, now);
		s.settle();
		NotificationManager nm = (NotificationManager) t.app.getSystemService(
				Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		// Exactly one notification is expected: the questionnaire's, with its fixed message text.
		assertEquals(1, posted.size());
		assertEquals("A new questionnaire is waiting for you.",
				posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent opens the questionnaire, as tapping the notification would.
		posted.get(0).contentIntent.send();
		s.settle();

		assertEquals("Were you physically active today?", t.text("question"));
		// OK stays disabled until an answer is chosen.
		assertFalse(t.find("ok").isEnabled());
		s.press("No");
		s.press("ok");
		assertEquals("How do you feel?", t.text("question"));
		s.press("Rather not say");
		s.press("ok");
		assertEquals("How well did you sleep?", t.text("question"));
		s.press("4");
		s.press("ok");
		assertEquals("How much energy do you have?", t.text("question"));
		// The tap lands at 70% across and halfway down the slider, and the energy answer comes
		// from that position.
		s.tap(t.find("slider"), 0.7f, 0.5f);
		s.press("ok");
		assertEquals("Anything else you want to tell?", t.text("question"));
		t.type("editlongtext", "Fine");
		s.press("ok");
		// The second OK confirms the closing thanks screen, after which the input container is
		// gone.
		s.press("ok");
		assertFalse(t.isShown("user_input_container"));

		DatabaseConnection conn = DatabaseLoader.openConnection();
		QuestionnaireData data;
		try {
			// Exactly one questionnaire_data row is expected, so selectOne with no filter reads
			// it.
			data = DatabaseLoader.initSampleDatabase(conn, "default").selectOne(
					new QuestionnaireDataTable(), null, null);
		} finally {
			conn.close();
		}
		assertEquals("demo_questionnaire", data.getQuestionnaireId());
		// After the last answer, no current question remains on the record.
		assertNull(data.getCurrentQuestionId());
		List<String> ids = new ArrayList<>();
		for (QuestionData answer : data.getAnswerList())
			ids.add(answer.getQuestionId());
		// Six entries in the order answered. The closing thanks screen is stored as an answer too.
		assertEquals(List.of("activity", "mood", "sleep", "energy", "remarks", "thanks"), ids);
		// The No choice is stored under the key value as lower-case no.
		assertEquals("no", data.getAnswerList().get(0).getData().get("value"));
	}

	/**
	 * The questionnaire ends while the app is in the background with the mood (emoji) question
	 * shown; the screen re-created from its saved state then shows no questionnaire.
	 */
	@Test
	public void questionScreenRecreatedAfterQuestionnaireEnded() throws Exception {
		ModuleSteps s = openDemoQuestionnaire();
		s.press("No");
		s.press("ok");
		assertEquals("How do you feel?", t.text("question"));
		recreateAfterQuestionnaireEnded(s);
	}

	/** As above, with a chosen but unconfirmed answer to the first (multiple-choice) question. */
	@Test
	public void choiceScreenRecreatedAfterQuestionnaireEnded() throws Exception {
		ModuleSteps s = openDemoQuestionnaire();
		s.press("No");
		assertEquals("Were you physically active today?", t.text("question"));
		recreateAfterQuestionnaireEnded(s);
	}

	/**
	 * Launches the default project, schedules the demo questionnaire for now and opens it from its
	 * notification. It returns once the first question's No choice is on screen.
	 */
	private ModuleSteps openDemoQuestionnaire() throws Exception {
		String user = t.launchInProject("default");
		ModuleSteps s = new ModuleSteps(t);
		LocalDateTime now = new LocalDateTime();
		AppComponents.get(QuestionnaireManager.class).scheduleQuestionnaire(t.app, user,
				"demo_questionnaire", now, null, now);
		NotificationManager nm = (NotificationManager) t.app.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// The notification is waited for here rather than assumed present.
		t.waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
		shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
		t.waitFor(() -> t.isShown("No"));
		return s;
	}

	private void recreateAfterQuestionnaireEnded(ModuleSteps s) {
		QuestionnaireManager manager = AppComponents.get(QuestionnaireManager.class);
		// The activity is paused and stopped first, so the questionnaire ends while the app is in
		// the background.
		t.controller.pause().stop();
		// Cancelling every scheduled questionnaire ends the one that is on screen.
		for (AppNotification questionnaire : manager.getScheduledQuestionnaires())
			manager.cancelQuestionnaire(t.app, questionnaire);
		// Waits until the manager holds no question fragment, so the state is saved only after the
		// questionnaire has ended.
		t.waitFor(() -> manager.getCurrentQuestionFragment() == null);
		Bundle state = new Bundle();
		// Saving and then destroying mirrors the system reclaiming the activity, and the bundle is
		// all that carries over.
		t.controller.saveInstanceState(state).destroy();
		// A fresh MainActivity is set up from that bundle and replaces the old controller, so
		// later steps act on the new one.
		t.controller = Robolectric.buildActivity(MainActivity.class).setup(state);
		s.settle();
		// The restored screen must show no input container, even though its saved state was taken
		// with a question shown.
		assertFalse(t.isShown("user_input_container"));
	}
}
