/*
 * Walks a new user from sign-up through the SmartWork onboarding under Robolectric. A
 * country-specific research code lands in the smartwork project, followed by Amelia's greeting.
 * The intake then links Fitbit through a simulated browser callback, sets a step goal and takes a
 * run of preference answers, ending on the home fragment. One test checks the home's module tiles.
 * The other opens an office exercise, checks that its start is written to the local database, and
 * follows the thumbnail to the video.
 */
package nl.zalleren.activitycoach.androidlib.project.smartwork;

import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkExerciseAction;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkExerciseActionTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A country research code joins SmartWork; the start screen, Amelia's introduction and the
 * intake follow (link Fitbit, set a goal, preference dialogues, make a plan), then the home with
 * its modules.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartWorkOnboardingTest {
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
	public void introThenIntakeThenHomeWithModules() throws Exception {
		onboardToHome();
		// Each missing module is reported together with a dump of the screen.
		for (String module : new String[] { "Steps", "Sleep", "Resting HR", "Food", "Body weight",
				"Office-friendly exercises" })
			assertTrue(module + "\n" + t.dump(), t.isShown(module));
	}

	/** Starting an office exercise is logged and opens its text, then its video. */
	@Test
	public void officeExerciseStartIsLoggedAndOpensTextThenVideo() throws Exception {
		onboardToHome();
		// A PNG from the app's own drawables is put on the server as neck_rotation's thumbnail, so
		// the image view has real image bytes to decode.
		t.server.putExerciseMedia("smartwork", "thumbnail", "neck_rotation", Files.readAllBytes(
				Paths.get("src/main/res/drawable-nodpi/icon_menu_exercises.png")));
		t.click("Office-friendly exercises");
		t.waitFor(() -> t.isShown("Neck rotation"));
		t.click("Neck rotation");
		t.click("start");
		t.waitFor(() -> t.findFragment(SmartWorkExerciseTextFragment.class) != null);
		assertEquals("Neck rotation", t.text("title"));
		// the thumbnail is read from the project service without a token
		t.waitFor(() -> ((ImageView) t.find("thumbnail")).getDrawable() != null);
		// The action table is read straight from the local database, opened for the smartwork
		// project. Exactly one row, for neck_rotation, shows that the start was logged once.
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			List<SmartWorkExerciseAction> actions = DatabaseLoader.initSampleDatabase(conn,
					"smartwork").select(new SmartWorkExerciseActionTable(), null, 0, null);
			assertEquals(1, actions.size());
			assertEquals("neck_rotation", actions.get(0).getExerciseId());
		} finally {
			conn.close();
		}
		t.click("thumbnail");
		t.waitFor(() -> t.findFragment(SmartWorkExerciseVideoFragment.class) != null);
	}

	/**
	 * Shared by both tests. It returns only once the SmartWork home fragment shows, leaving the
	 * user joined and Fitbit linked.
	 */
	private void onboardToHome() throws Exception {
		t.launch();
		t.signUpThroughScreens("eva@example.com", TestApp.PASSWORD);
		t.joinProjectThroughScreens("smartworkdk");
		// The research code differs from the project code, and joining with it must land in the
		// smartwork project.
		assertEquals("smartwork", AppState.getInstance().getProject().getCode());
		t.click("button");
		t.waitFor(() -> t.isShown("Nice to meet you"));
		assertEquals("Hi, I am Amelia, your coach at work.", t.text("statement"));
		t.click("Nice to meet you");
		t.waitFor(() -> t.findFragment(SmartWorkIntakeFragment.class) != null);

		t.click("continue_button");
		t.waitFor(() -> t.isShown("Connect my Fitbit"));
		t.click("Connect my Fitbit");
		t.waitFor(() -> shadowOf(t.app).peekNextStartedActivity() != null);
		Intent browser = shadowOf(t.app).getNextStartedActivity();
		// The request code is read under its literal key name. It has to match the state in the
		// browser URL and in the callback.
		String state = (String) AppState.getInstance().getPersistentProjectProperty(
				"fitbitRequestCode");
		assertTrue(browser.getDataString().contains("state=" + state));
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"exampleapp://app.example/fitbit_callback?code=abc&state=" + state));
		callback.setClass(t.activity(), MainActivity.class);
		t.controller.newIntent(callback);
		t.waitFor(() -> t.isShown("Your Fitbit is connected. Thank you!"));
		assertNotNull(AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT));

		t.click("OK");
		t.waitFor(() -> t.findFragment(SmartWorkIntakeFragment.class) != null);
		t.click("continue_button");
		t.waitFor(() -> t.isShown("How many steps a day do you want to walk?"));
		t.click("8000 steps");
		// The replies are given in this order, each on a new intake step. The last one picks the
		// plan day.
		for (String reply : new String[] { "Neither", "No", "No", "No", "OK", otherDay() }) {
			// Each round first waits for the intake screen to return after the previous reply.
			t.waitFor(() -> t.findFragment(SmartWorkIntakeFragment.class) != null);
			t.click("continue_button");
			t.waitFor(() -> t.isShown(reply));
			t.click(reply);
		}
		t.waitFor(() -> t.findFragment(SmartWorkHomeFragment.class) != null);
	}

	/** A weekday other than today, so no plan reminder falls due today. */
	private static String otherDay() {
		// On a Monday this yields Tuesday and on any other day Monday, so the chosen day never
		// equals today.
		return new LocalDate().getDayOfWeek() == DateTimeConstants.MONDAY ? "Tuesday" : "Monday";
	}
}
