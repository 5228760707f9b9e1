/*
 * Signs a new user up and joins the default project through the real screens. It then checks that
 * the home fragment shows with its Steps and Resting HR widgets, and that the settings menu opens
 * the demo questionnaire at its first question.
 */
package nl.zalleren.activitycoach.androidlib.project.defaultproject;

import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The default project's home after joining with its research code. */
@RunWith(RobolectricTestRunner.class)
public class DefaultProjectTest {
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
	public void homeShowsWidgetsAndDemoUserTriggersQuestionnaire() {
		t.launch();
		// Sign-up and joining run through the screens, so the research-code step is part of what
		// is checked.
		t.signUpThroughScreens("demopatient7@example.com", TestApp.PASSWORD);
		t.joinProjectThroughScreens("default");
		assertNotNull(t.findFragment(DefaultProjectHomeFragment.class));
		assertTrue(t.isShown("Steps"));
		assertTrue(t.isShown("Resting HR"));

		t.click("topmenu_settings");
		t.click("Start questionnaire");
		t.waitFor(() -> t.isShown("Demo questionnaire"));
		assertTrue(t.isShown("Were you physically active today?"));
	}
}
