/*
 * Opens the settings screen as a joined user and drives the researcher unlock keypad, the
 * researcher screen and the demo dialogue entry. Results are checked against the settings row
 * stored for the user. The code is typed key by key through views named num_ followed by the
 * character. The valid code is read from the unlock fragment by reflection instead of being
 * written into the test.
 */
package nl.zalleren.activitycoach.zgtdiameter.fragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterState;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterDbSettings;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterSettingsTable;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;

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

/** Researcher access and the demo dialogue in the ZGT Diameter settings. */
@RunWith(RobolectricTestRunner.class)
public class ResearcherMenuTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	private void typeCode(String code) {
		for (char c : code.toCharArray()) {
			// Each character is mapped to a view id, so the code may contain only characters that
			// have a key.
			t.click("num_" + c);
		}
	}

	/** Types the code researchers are given, which the screen compares locally. */
	private void typeUnlockCode() throws Exception {
		Field code = ZGTDiameterUnlockFragment.class.getDeclaredField("UNLOCK_CODE");
		// getDeclaredField together with setAccessible reads the field even if it is not public.
		code.setAccessible(true);
		// get(null) only works because UNLOCK_CODE is static.
		typeCode((String) code.get(null));
	}

	/** The settings stored for the user. */
	private static ZGTDiameterDbSettings savedSettings(String userid) throws Exception {
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			Database db = DatabaseLoader.initSampleDatabase(conn, "zgtdiameter");
			// Reads the stored row rather than the in-memory state, so the assertions see what was
			// actually saved.
			return db.selectOne(new ZGTDiameterSettingsTable(),
					new DatabaseCriteria.Equal("user", userid), null);
		} finally {
			conn.close();
		}
	}

	@Test
	public void researcherAccessUnlocksAndSavesSettings() throws Exception {
		String userid = t.launchInProject("zgtdiameter");
		t.click("topmenu_settings");
		t.click("Researcher access");
		typeCode("1234");
		assertTrue(t.isShown("unlock_code_error"));
		// The four presses clear the four wrong digits, so the right code is typed into an empty
		// field.
		for (int i = 0; i < 4; i++)
			t.click("backspace");
		typeUnlockCode();
		// a tap on the radio
		t.find("coaching_intervention_disabled_radio").performClick();
		// Going back from the researcher screen is the step that saves the settings; the menu
		// entry showing again confirms the settings screen is back.
		t.click("back");
		assertTrue(t.isShown("Researcher access"));
		assertFalse(savedSettings(userid).getSettingsObj().isCoachingInterventionsEnabled());
	}

	/** Stored glucose prediction parameters come back unchanged when the settings are saved. */
	@Test
	public void researcherSettingsKeepPredictionParameters() throws Exception {
		String userid = t.launchInProject("zgtdiameter");
		// The nulls check that empty slots come back as null and are not dropped or zeroed.
		List<Double> parameters = Arrays.asList(1234.5, 0.12345, null, null, null, null);
		ZGTDiameterState.getInstance().getSettings().getSettingsObj()
				.setGlucosePredictionParameters(new ArrayList<>(parameters));
		t.click("topmenu_settings");
		t.click("Researcher access");
		typeUnlockCode();
		t.click("back");
		assertTrue(t.isShown("Researcher access"));
		assertEquals(parameters,
				savedSettings(userid).getSettingsObj().getGlucosePredictionParameters());
	}

	@Test
	public void demoDialogueIsOfferedOnTheOverview() throws Exception {
		String userid = t.launchInProject("zgtdiameter");
		// a user who has set a goal (without one, the dialogue planner cancels all but SetGoal)
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			VariableHistorySample goal = new VariableHistorySample(userid, new DateTime());
			goal.setVariable("doeltype");
			goal.setValueObject("stappen");
			DatabaseLoader.initSampleDatabase(conn, "zgtdiameter").insert(
					VariableHistoryTable.NAME, goal);
		} finally {
			conn.close();
		}
		t.click("topmenu_settings");
		assertFalse(t.isShown("Demo dialogue"));
		// The settings screen is closed and opened again, so its menu is rebuilt after the demo
		// flag is set and the demo entry appears.
		t.activity().getScreenManager().closeSettings();
		ZGTDiameterState.getInstance().getSettings().getSettingsObj().setDialogueDemoEnabled(true);
		t.click("topmenu_settings");
		t.click("Demo dialogue");
		// The demo posts a notification with this resource text; tapping it must open the dialogue
		// fragment.
		String text = I18n.ts(t.app, "project_zgtdiameter_dialogue_notification");
		t.waitFor(() -> t.isShown(text));
		t.click(text);
		assertNotNull(t.findFragment(ZGTDiameterDialogueFragment.class));
	}
}
