/*
 * Launches the diarytaakgroep project without scheduling anything and checks that its main screen
 * shows the empty-state message.
 */
package nl.zalleren.activitycoach.androidlib.project.diarytaakgroep;

import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The diary project's main screen says that no questions are waiting. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTaakgroepFragmentTest {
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
	public void mainScreenSaysNoQuestions() throws Exception {
		t.launchInProject("diarytaakgroep");
		// The check runs right after launch, with no wait for the message to appear.
		assertTrue(t.isShown("There are no questions available."));
	}
}
