/*
 * Runs the Bionic project from first launch through the account link to its home screen, then the
 * exercise programme and the home agent dialogue. All three tests start with linkAndOpenHome. It
 * taps through the start and setup screens, reads the pairing state code the app stored as a
 * project property, sends a redirect carrying that code to MainActivity and waits for the home
 * fragment. The programme test sets dialogue variables dated 14 days back before stepping through
 * a training. Private fragment fields are read through the field helper.
 */
package nl.zalleren.activitycoach.androidlib.project.bionic;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.android.exoplayer2.SimpleExoPlayer;

import eu.woolplatform.wool.execution.WoolVariableStore;

import java.lang.reflect.Field;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.ModuleSteps;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.fragment.sensor.bionic.SetupBionicFragment;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.project.bionic.BionicGoalType;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Bionic start, account link and home, and the exercise programme. */
@RunWith(RobolectricTestRunner.class)
public class BionicFragmentTest {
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
	public void startScreenThenAccountLinkThenHome() throws Exception {
		linkAndOpenHome();
		// After linking, the start screen is recorded as shown in the persistent project
		// properties.
		assertEquals(Boolean.TRUE, AppState.getInstance().getPersistentProjectProperty(
				BionicState.KEY_START_SHOWN));
		assertNotNull(AppState.getInstance().findLinkedSensor(SensorProduct.BIONIC));
		assertTrue(t.isShown("Steps"));
	}

	@Test
	public void programmeRunsWeekIntroductionThenTraining() throws Exception {
		linkAndOpenHome();
		WoolVariableStore vars = ACWoolState.getUserService().getVariableStore();
		vars.setValue("fitnessLevel", "average", true, new DateTime().minusDays(14));
		vars.setValue("exerciseProgramChoice", "legs", true, new DateTime().minusDays(14));
		t.idle();
		t.click("Six-week activity programme");
		t.waitFor(() -> t.isShown("A new training week starts: two trainings and one endurance training."));
		t.click("OK");
		t.waitFor(() -> t.findFragment(BionicExerciseProgramFragment.class) != null);
		t.click("Start next workout");
		t.waitFor(() -> t.isShown("Let us start your training."));
		t.click("Start");
		t.waitFor(() -> t.findFragment(BionicExerciseTrainingFragment.class) != null &&
				t.isShown("Squat"));
		// The screen dump is also the message, so a failure shows what was on screen.
		assertTrue(t.dump(), t.dump().contains("TRAINING A: Exercise 1 of 5"));
		// after the second exercise of a training the coach steps in, then the training goes on
		t.click("Done");
		t.waitFor(() -> t.dump().contains("TRAINING A: Exercise 2 of 5") && t.isShown("Bridge"));
		t.click("Done");
		// After the second Done, a coach message comes before exercise 3.
		t.waitFor(() -> t.isShown("Well done. On to the next exercise."));
		t.click("Next");
		t.waitFor(() -> t.dump().contains("TRAINING A: Exercise 3 of 5"));
		BionicExerciseTrainingFragment training = t.findFragment(
				BionicExerciseTrainingFragment.class);

		// the exercise video plays over a mobile connection only after the user agrees
		((View) field(training, "thumbnailView")).performClick();
		t.waitFor(() -> t.isShown("The video will be played over your mobile connection."));
		BionicExerciseVideoFragment video = t.findFragment(BionicExerciseVideoFragment.class);
		SimpleExoPlayer player = (SimpleExoPlayer) field(video, "player");
		// The player stays paused until the user agrees to use mobile data, and plays right after
		// Yes.
		assertFalse(player.isPlaying());
		t.click("Yes");
		assertTrue(player.isPlaying());
		// The video URI is built on the test server's base URL, with the exercise id and a
		// language parameter.
		assertTrue(field(video, "videoUri").toString().startsWith(t.baseUrl +
				"/r2d2project/bionic/v6.0.3/exercises/video?id=squat&lang="));
		// every exercise training of the programme has the five exercises the week state counts
		BionicRuntime runtime = BionicRuntime.getInstance();
		// Goes through the programme of every goal type and checks that each week's two trainings
		// have five exercises each.
		for (BionicGoalType goal : BionicGoalType.values()) {
			runtime.getExercisePrograms().get(goal).getWeeks().forEach(week -> {
				assertEquals(5, week.getTraining1().getExercises().size());
				assertEquals(5, week.getTraining2().getExercises().size());
			});
		}
	}

	@Test
	public void homeAgentPanelShowsOnlyTheRepliesOfTheNextNode() throws Exception {
		linkAndOpenHome();
		new ModuleSteps(t).postHomeAgentNotification(AppState.getInstance().getUserid(),
				"bionic-exercisecoach-week-introduction", "notif_new_message");
		t.waitFor(() -> t.isShown("Which part of your body do you want to train?"));
		t.click("Legs");
		// Once a reply is picked, the earlier node's replies are no longer shown, only those of
		// the next question.
		t.waitFor(() -> t.isShown("How fit are you?"));
		assertFalse(t.isShown("Low back"));
		assertFalse(t.isShown("Legs"));
		t.click("Average");
		// The chosen reply is written asynchronously, so the test polls until the variable store
		// holds it.
		t.waitFor(() -> "average".equals(ACWoolState.getUserService().getVariableStore()
				.getValue("fitnessLevel")));
	}

	private static Object field(Object obj, String name) throws Exception {
		// Looks the field up on the object's own class only, so a field declared in a superclass
		// would not be found.
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	private void linkAndOpenHome() throws Exception {
		t.launchInProject("bionic");
		assertEquals("Welcome to", t.text("welcome"));
		t.click("button");
		t.waitFor(() -> t.findFragment(SetupBionicFragment.class) != null);
		t.click("main_context_next");
		t.waitFor(() -> shadowOf(t.app).peekNextStartedActivity() != null);
		// The state code is read only after the browser start is seen. It is then sent back in the
		// redirect, as the authorisation callback would carry it.
		String state = (String) AppState.getInstance().getPersistentProjectProperty(
				BionicState.KEY_PAIR_STATE_CODE);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
				"exampleapp://app.example/bionic_callback?code=abc&state=" + state));
		intent.setClass(t.activity(), MainActivity.class);
		t.controller.newIntent(intent);
		// The link finishes with an OK dialog, and tapping it leads to the home fragment.
		t.waitFor(() -> t.isShown("OK"));
		t.click("OK");
		t.waitFor(() -> t.findFragment(BionicHomeFragment.class) != null);
		assertTrue(t.isShown("Six-week activity programme"));
	}
}
