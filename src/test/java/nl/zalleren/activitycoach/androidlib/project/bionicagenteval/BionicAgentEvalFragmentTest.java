/*
 * Runs the bionicagenteval project under Robolectric and checks two paths. The statement area
 * starts empty and fills with Eva's greeting once the agent is tapped. The settings menu opens the
 * introduction questionnaire at its first question.
 */
package nl.zalleren.activitycoach.androidlib.project.bionicagenteval;

import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tapping the animated agent starts "agent-introduction"; the menu item schedules the
 * introduction questionnaire.
 */
@RunWith(RobolectricTestRunner.class)
public class BionicAgentEvalFragmentTest {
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
	public void tapOnAgentStartsIntroductionAndMenuTriggersQuestionnaire() throws Exception {
		t.launchInProject("bionicagenteval");
		// Before any tap the statement is empty, so the greeting checked afterwards can only have
		// come from the tap.
		assertEquals("", t.text("statement"));
		t.click("agent");
		t.waitFor(() -> t.isShown("Hello Eva"));
		assertEquals("Hello, I am Eva. I will help you with your exercises.", t.text("statement"));
		t.click("Hello Eva");
		t.waitFor(() -> t.isShown("Shall we start?"));

		// The menu is used while the dialogue still offers "Shall we start?", without answering it
		// first.
		t.click("topmenu_settings");
		t.click("Start questionnaire");
		t.waitFor(() -> t.isShown("What did you think of the coach?"));
		assertTrue(t.isShown("Introduction"));
	}
}
