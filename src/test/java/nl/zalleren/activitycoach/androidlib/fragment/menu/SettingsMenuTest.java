/*
 * Drives the settings menu of a running test app with clicks and typing, and checks the results on
 * screen and at the test server through an R2D2Client opened with the logged-in token. Each test
 * gets a fresh app from setUp and stops it in tearDown. Before opening the menu it launches a
 * project, and that project decides which rows the menu shows. Some tests stop the server partway
 * through to check how saving and logging out behave when it can't be reached.
 */
package nl.zalleren.activitycoach.androidlib.fragment.menu;

import android.content.Intent;
import android.net.ConnectivityManager;

import eu.woolplatform.utils.AppComponents;

import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.fragment.LoginSignupFragment;
import nl.zalleren.activitycoach.androidlib.service.GenericProjectService;
import nl.zalleren.activitycoach.androidlib.service.ServiceManager;
import nl.zalleren.activitycoach.androidlib.service.UserService;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.Gender;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRule;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitUpdateSample;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The settings menu: open it, personal information, data sharing and log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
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
	public void settingsShowTheRowsOfTheProject() throws Exception {
		t.launchInProject("zgtdiameter");
		t.click("topmenu_settings");
		// Before any name is set, the account row shows the e-mail address held in the app state.
		assertEquals(AppState.getInstance().getEmail(), t.text("value"));
		for (String row : new String[] { "Paired devices", "Researcher access", "Version 0.4.6",
				"Log out" }) {
			// The row text is the assertion message, so a failure names the row that is missing.
			assertTrue(row, t.isShown(row));
		}
		// no module tables and no account sensors in this project
		assertFalse(t.isShown("Data sharing"));
		assertFalse(t.isShown("Paired accounts"));
	}

	@Test
	public void personalInfoIsSavedAtTheServer() throws Exception {
		String userid = t.launchInProject("zgtdiameter");
		t.click("topmenu_settings");
		t.click("Personal information");
		// The padded first name comes back from the server as Ann, so the spaces around it are
		// trimmed before saving.
		t.type("first_name_edit", " Ann ");
		t.type("last_name_edit", "Smit");
		t.click("Female");
		t.click("save");
		// Saving closes the form, so waiting until its save button is gone lets the save finish
		// before the user is fetched from the server.
		t.waitFor(() -> t.find("save") == null);
		R2D2Client client = t.client(AppState.getInstance().getToken());
		User user = client.getUser(userid);
		client.close();
		assertEquals("Ann", user.getFirstName());
		assertEquals(Gender.FEMALE, user.getGender());
		// Once a name is set, the account row shows the first and last name in place of the e-mail
		// address.
		assertEquals("Ann Smit", t.text("value"));

		// the server can't be reached: the change stays on screen and is not kept locally
		t.click("Personal information");
		t.type("first_name_edit", "Bea");
		// With the server stopped, the next save fails.
		t.server.stop();
		t.click("save");
		// The form stays open and the profile in the app state still holds the name saved before,
		// so a failed save changes nothing locally.
		assertTrue(t.isShown("save"));
		assertEquals("Ann", AppState.getInstance().getUserProfile(userid).getFirstName());
	}

	@Test
	public void dataSharingGrantAndRevoke() throws Exception {
		// The grantee must already have an account at the server before sharing can name it, and
		// its first element is the user ID compared below.
		String[] grantee = t.signUpAtServer("coach@example.com", TestApp.PASSWORD);
		String userid = t.launchInProject("smartwork");
		t.click("topmenu_settings");
		t.click("Data sharing");
		t.click("start_sharing_button");
		t.type("email_edit", "nobody@example.com");
		// the switch of the first module (steps), toggled as a tap does
		t.find("time_all_switch").performClick();
		// Runs the main-looper work queued by the switch before saving.
		t.idle();
		t.click("save_button");
		// An address with no account is refused under the field and creates no rule, as the later
		// count of exactly one rule shows.
		assertEquals("No user found with this e-mail address.", t.text("email_error"));
		t.type("email_edit", "coach@example.com");
		t.click("save_button");
		R2D2Client client = t.client(AppState.getInstance().getToken());
		List<ProjectUserAccessRule> rules = client.getProjectUserAccessGrantees("smartwork", userid);
		assertEquals(1, rules.size());
		assertEquals(grantee[0], rules.get(0).getGrantee().get("userid"));
		t.click("stop_sharing_button");
		// Stopping sharing removes the rule at the server right away.
		assertTrue(client.getProjectUserAccessGrantees("smartwork", userid).isEmpty());
		client.close();
	}

	@Test
	public void logOutSyncsUnregistersPushAndReturnsToLogin() throws Exception {
		// ZGT Diameter registers no push sync (no watch restriction): the default project does
		String userid = t.launchInProject("default");
		// the system's (sticky) connectivity broadcast makes the app register for push sync
		t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		t.idle();
		R2D2Client client = t.client(AppState.getInstance().getToken());
		// Drains any push messages already queued, so the next check sees only the one caused by
		// this write.
		t.server.takePushMessages();
		// a change at the server is pushed to the phone while logged in
		client.writeRecord("default", "fitbit_updates_v1", userid,
				new FitbitUpdateSample(userid, new DateTime()), false);
		assertFalse(t.server.takePushMessages().isEmpty());
		t.click("topmenu_settings");
		t.click("Log out");
		t.waitForMainFragment(LoginSignupFragment.class);
		// Logging out clears both the user ID and the project from the app state.
		assertNull(AppState.getInstance().getUserid());
		assertNull(AppState.getInstance().getProject());
		// the user and project services stop at once
		ServiceManager services = AppComponents.get(ServiceManager.class);
		assertFalse(services.isScheduleServiceStarted(UserService.class));
		assertFalse(services.isScheduleServiceStarted(GenericProjectService.class));
		// The same write after logging out causes no push, so the push registration is gone too.
		client.writeRecord("default", "fitbit_updates_v1", userid,
				new FitbitUpdateSample(userid, new DateTime()), false);
		assertTrue(t.server.takePushMessages().isEmpty());
		client.close();
	}

	@Test
	public void logOutWithoutServerOffersForceClose() throws Exception {
		t.launchInProject("zgtdiameter");
		t.click("topmenu_settings");
		// The server is stopped after the menu opens, so only the log out call fails. The force
		// close option that follows still logs out locally.
		t.server.stop();
		t.click("Log out");
		assertTrue(t.isShown("Signing out failed."));
		t.click("force_close");
		t.waitForMainFragment(LoginSignupFragment.class);
		assertNull(AppState.getInstance().getUserid());
	}
}
