/*
 * Launches the virtualcoach project with two Dutch text-to-speech voices registered. It checks
 * that the agent web view loaded the bundled Sylvia page, and that the default dialogue's first
 * statement is both shown and spoken with the expected voice. Answering then ends the activity.
 */
package nl.zalleren.activitycoach.androidlib.project.virtualcoach;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.WebView;

import java.util.Locale;

import nl.zalleren.activitycoach.androidlib.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The agent page is loaded, the dialogue "default" starts at once and its statements are
 * spoken with the preferred Dutch voice; ending the dialogue closes the app.
 */
@RunWith(RobolectricTestRunner.class)
public class VirtualCoachFragmentTest {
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
	public void agentRunsDefaultDialogueWithDutchVoice() throws Exception {
		Locale nl = new Locale("nl", "NL");
		// Both voices are registered before launch so the fragment can choose between them; the
		// test expects the second, lfc, to be picked.
		ShadowTextToSpeech.addVoice(new Voice("nl-nl-x-abc-local", nl, 300, 200, false, null));
		ShadowTextToSpeech.addVoice(new Voice("nl-nl-x-lfc-local", nl, 300, 200, false, null));
		t.launchInProject("virtualcoach");
		String page = "project/virtualcoach/agents_html/sylvia/agent.html";
		// Opening and closing the asset fails the test if the page is absent, so the URL check
		// below refers to a real file.
		t.app.getAssets().open(page).close();
		assertEquals("file:///android_asset/" + page,
				shadowOf((WebView) t.find("agent_webview")).getLastLoadedUrl());
		t.waitFor(() -> t.isShown("Good"));
		String statement = t.text("statement");
		assertEquals("Hello, I am Sylvia, your virtual coach. How are you today?", statement);
		assertEquals("Sylvia", t.text("wool_agent_name"));

		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Initialisation is completed by hand, and only after onInit reports success is the
		// statement expected as the last spoken text.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(statement, shadowOf(tts).getLastSpokenText());
		assertEquals("nl-nl-x-lfc-local", shadowOf(tts).getCurrentVoice().getName());

		t.click("Good");
		// The single reply ends the dialogue, which shows as the activity finishing.
		assertTrue(t.activity().isFinishing());
	}
}
