/*
 * Signs a new user up and joins the zgthealthymind project through the screens. It checks that the
 * project's main fragment shows and that exactly one questionnaire gets scheduled, which must be
 * one of four listed ids.
 */
package nl.zalleren.activitycoach.androidlib.project.zgthealthymind;

import eu.woolplatform.utils.AppComponents;

import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.questionnaire.QuestionnaireManager;
import nl.zalleren.r2d2.client.model.notification.AppNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Joining the project opens its main screen, and the scheduler keeps one of its
 * questionnaires scheduled (the user id is the e-mail address; the scheduler reads its name).
 */
@RunWith(RobolectricTestRunner.class)
public class ZGTHealthyMindTest {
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
	public void joiningOpensMainScreenAndSchedulesQuestionnaire() {
		t.launch();
		t.signUpThroughScreens("anna3@example.com", TestApp.PASSWORD);
		t.joinProjectThroughScreens("zgthealthymind");
		assertNotNull(t.findFragment(ZGTHealthyMindFragment.class));
		QuestionnaireManager manager = AppComponents.get(QuestionnaireManager.class);
		// The test polls until the list is non-empty, then reads it once more for the assertions.
		t.waitFor(() -> !manager.getScheduledQuestionnaires().isEmpty());
		List<AppNotification> scheduled = manager.getScheduledQuestionnaires();
		assertEquals(1, scheduled.size());
		// The scheduled notification's data must name one of the four questionnaire ids, but which
		// one is not fixed. The notification's toString serves as the failure message.
		assertTrue(scheduled.get(0).toString(), Arrays.asList("eat_count", "feeling",
				"sufficient_proteins", "support_advice").stream().anyMatch(
				id -> scheduled.get(0).getData().contains(id)));
	}
}
