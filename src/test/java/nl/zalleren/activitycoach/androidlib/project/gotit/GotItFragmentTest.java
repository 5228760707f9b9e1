/*
 * Drives the gotit project's Fitbit set-up dialogue under Robolectric. Connecting stores a request
 * code as a persistent project property and starts a browser intent whose query carries that code
 * as its state. The tests then feed callback intents back into the activity. A callback with
 * another state must not open the connecting screen, and the matching one links Fitbit and leads
 * to the home. An error callback leaves Fitbit unlinked.
 */
package nl.zalleren.activitycoach.androidlib.project.gotit;

import android.content.Intent;
import android.net.Uri;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.MainActivity;
import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Fitbit set-up dialogue opens the authorisation page; only the callback with the
 * request's state links Fitbit, after which the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class GotItFragmentTest {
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
	public void fitbitSetupDialogueLinksFitbitThenShowsHome() throws Exception {
		t.launchInProject("gotit");
		t.waitFor(() -> t.isShown("Connect my Fitbit"));
		t.click("Connect my Fitbit");
		// The browser start is waited for, not assumed, before it is taken from the queue of
		// started activities.
		t.waitFor(() -> shadowOf(t.app).peekNextStartedActivity() != null);
		Intent browser = shadowOf(t.app).getNextStartedActivity();
		String state = (String) AppState.getInstance().getPersistentProjectProperty(
				GotItState.KEY_FITBIT_REQUEST_CODE);
		// The intent's data string is the failure message, so a missing state shows the whole URL.
		assertTrue(browser.getDataString(), browser.getDataString().contains("state=" + state));

		// The first callback carries a different state and must be rejected, with no connecting
		// fragment appearing.
		openCallback("exampleapp://app.example/fitbit_callback?code=abc&state=other");
		assertNull(t.findFragment(GotItFitbitConnectingFragment.class));
		openCallback("exampleapp://app.example/fitbit_callback?code=abc&state=" + state);
		t.waitFor(() -> t.isShown("Your Fitbit is connected. Thank you!"));
		t.click("OK");
		t.waitFor(() -> t.findFragment(GotItHomeFragment.class) != null);
		assertTrue(t.isShown("Steps"));
		assertNotNull(AppState.getInstance().findLinkedSensor(
				nl.zalleren.r2d2.client.model.SensorProduct.FITBIT));
	}

	/** A refused authorisation ends in the completion dialogue, which then says the link failed. */
	@Test
	public void refusedFitbitLinkSaysItFailed() throws Exception {
		t.launchInProject("gotit");
		t.waitFor(() -> t.isShown("Connect my Fitbit"));
		t.click("Connect my Fitbit");
		String state = (String) AppState.getInstance().getPersistentProjectProperty(
				GotItState.KEY_FITBIT_REQUEST_CODE);
		// The callback carries an error in place of a code, with the right state, and must still
		// leave no Fitbit sensor linked.
		openCallback("exampleapp://app.example/fitbit_callback?error=access_denied&state=" + state);
		t.waitFor(() -> t.isShown("Connecting your Fitbit failed, so it is not connected."));
		assertNull(AppState.getInstance().findLinkedSensor(
				nl.zalleren.r2d2.client.model.SensorProduct.FITBIT));
	}

	/**
	 * Wraps the URI in an ACTION_VIEW intent aimed at MainActivity and hands it to the running
	 * activity as a new intent, the way a redirect from the browser arrives.
	 */
	private void openCallback(String uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		intent.setClass(t.activity(), MainActivity.class);
		t.controller.newIntent(intent);
		t.idle();
	}
}
