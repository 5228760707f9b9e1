/*
 * Robolectric tests for the start, log-in, create-account and forgot-password screens. Each test
 * signs accounts up at the test server first when it needs them, drives the UI through TestApp by
 * view id, and checks the result in AppState, on the server or in the shown texts. Expected
 * messages come from I18n.t, so they follow the app's own strings. setUp starts and launches a new
 * TestApp before each test, and tearDown stops it afterwards. One test also changes the
 * MobileAppConfig singleton and puts it back in a finally block.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.activitycoach.zgtdiameter.fragment.ZGTDiameterFragment;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.User;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The welcome screen, log in, create account and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginSignupTest {
	/**
	 * The harness for the running test, replaced in every setUp.
	 */
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
		// Launched with no stored credentials, so each test begins on the start screen and clicks
		// from there.
		t.launch();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/**
	 * Fills in and submits the login form, so the login screen must already be showing. It does
	 * not wait for the outcome; callers follow it with toast() or waitForMainFragment.
	 */
	private void logIn(String name, String password) {
		t.type("frame_login_email_edit", name);
		t.type("frame_login_password_edit", password);
		t.click("frame_login_sign_in");
	}

	/**
	 * Waits for the toast view before reading it, because the reply to a submit can appear after
	 * the click has returned.
	 */
	private String toast() {
		t.waitFor(() -> t.isShown("toast_view"));
		return t.text("toast_view");
	}

	@Test
	public void welcomeLeadsToLoginAndSignUp() {
		t.click("frame_start_sign_in");
		assertTrue(t.isShown("frame_login_email_edit"));
		t.click("frame_login_sign_up_link");
		assertTrue(t.isShown("frame_create_account_email_edit"));
		// The back button on the create-account email page returns to the start screen, not to the
		// login screen it was opened from.
		t.click("frame_create_account_email_back");
		assertTrue(t.isShown("frame_start_create_account"));
	}

	@Test
	public void logInStoresCredentialsAndAsksResearchCode() throws Exception {
		// Index 0 is the user id the server assigned; after login it must be both the stored user
		// id and the id of the stored profile.
		String[] user = t.signUpAtServer("bob@example.com", TestApp.PASSWORD);
		t.click("frame_start_sign_in");
		logIn("bob@example.com", TestApp.PASSWORD);
		t.waitForMainFragment(ResearchCodeFragment.class);
		AppState state = AppState.getInstance();
		assertEquals(user[0], state.getUserid());
		assertEquals("bob@example.com", state.getEmail());
		assertEquals(user[0], state.getUserProfile(user[0]).getUserid());
	}

	@Test
	public void logInRules() throws Exception {
		t.signUpAtServer("carl@example.com", TestApp.PASSWORD);
		t.signUpAtServer("demopatient3@example.com", TestApp.PASSWORD);
		t.click("frame_start_sign_in");
		// A wrong password must show the credentials message and leave no user id in AppState.
		logIn("carl@example.com", "wrong-password");
		assertEquals(I18n.t(t.app, "invalid_email_or_username_credentials"), toast());
		assertNull(AppState.getInstance().getUserid());

		// The account is blocked at the server only after the failed attempt, so the correct
		// password on the next try gets the blocked message instead of a login.
		t.server.setAccountStatus("carl@example.com", "BLOCKED");
		// The old toast is clicked away so that the next toast() reads the new message and not the
		// previous one.
		t.click("toast_view");
		logIn("carl@example.com", TestApp.PASSWORD);
		assertEquals(I18n.t(t.app, "account_blocked"), toast());

		// a demo patient logs in with the bare name
		logIn("demopatient3", TestApp.PASSWORD);
		t.waitForMainFragment(ResearchCodeFragment.class);
		// The stored email is the full address the server holds, not the bare name that was typed.
		assertEquals("demopatient3@example.com", AppState.getInstance().getEmail());
	}

	@Test
	public void singleConfiguredProjectIsJoinedAutomatically() throws Exception {
		String[] user = t.signUpAtServer("hugo@example.com", TestApp.PASSWORD);
		// Reflection sets the private projects list to one project; with that single project,
		// login goes straight to its main fragment and the research code screen is skipped.
		Field projects = MobileAppConfig.class.getDeclaredField("projects");
		projects.setAccessible(true);
		projects.set(MobileAppConfig.getInstance(), List.of("zgtdiameter"));
		try {
			t.click("frame_start_sign_in");
			logIn("hugo@example.com", TestApp.PASSWORD);
			t.waitForMainFragment(ZGTDiameterFragment.class);
		} finally {
			// Reset in finally even when the wait fails, because the singleton would otherwise
			// keep the single project for code that runs later.
			projects.set(MobileAppConfig.getInstance(), null);
		}
		assertEquals("zgtdiameter", AppState.getInstance().getProject().getCode());
		// The joined project syncs as the logged-in user.
		assertEquals(user[0], AppState.getInstance().getProject().getSyncUser());
	}

	@Test
	public void createAccountLogsInWithProfile() throws Exception {
		t.click("frame_start_create_account");
		t.type("frame_create_account_first_name_edit", "Dana");
		t.type("frame_create_account_email_edit", "dana@example.com");
		t.click("frame_create_account_email_continue");
		t.type("frame_create_account_password_edit", TestApp.PASSWORD);
		t.type("frame_create_account_password_repeat_edit", TestApp.PASSWORD);
		t.click("frame_create_account_password_accept_check");
		t.click("frame_create_account_password_create");
		t.waitForMainFragment(ResearchCodeFragment.class);

		AppState state = AppState.getInstance();
		// Reads the user back from the server with the stored token, which shows that the first
		// name typed on the email page reached the server profile.
		R2D2Client client = t.client(state.getToken());
		try {
			User user = client.getUser(state.getUserid());
			assertEquals("Dana", user.getFirstName());
			assertEquals("dana@example.com", user.getEmail());
		} finally {
			client.close();
		}
	}

	@Test
	public void createAccountErrors() throws Exception {
		t.signUpAtServer("erik@example.com", TestApp.PASSWORD);
		t.click("frame_start_create_account");
		t.type("frame_create_account_email_edit", "not-an-address");
		t.click("frame_create_account_email_continue");
		// An address without the right form keeps the email page open with its error text.
		assertEquals(I18n.t(t.app, "invalid_email_address"), t.text("frame_create_account_email_error"));

		t.type("frame_create_account_email_edit", "erik@example.com");
		t.click("frame_create_account_email_continue");
		t.type("frame_create_account_password_edit", "abc");
		t.type("frame_create_account_password_repeat_edit", "abc");
		t.click("frame_create_account_password_accept_check");
		t.click("frame_create_account_password_create");
		// Only the digit 6 is checked, so the wording of the length message can change.
		assertTrue(t.text("frame_create_account_password_error").contains("6"));

		// The accept check was ticked earlier and is not clicked again here.
		t.type("frame_create_account_password_edit", TestApp.PASSWORD);
		t.type("frame_create_account_password_repeat_edit", TestApp.PASSWORD + "x");
		t.click("frame_create_account_password_create");
		assertEquals(I18n.t(t.app, "no_repeat_password_match"),
				t.text("frame_create_account_password_repeat_error"));

		// the address is taken: back to the email page with an error
		t.type("frame_create_account_password_repeat_edit", TestApp.PASSWORD);
		t.click("frame_create_account_password_create");
		// Waited for, because the email page comes back only after the server has refused the
		// address.
		t.waitFor(() -> t.isShown("frame_create_account_email_error"));
		assertEquals(I18n.t(t.app, "create_account_email_exists"),
				t.text("frame_create_account_email_error"));
		// No account was made, so nobody is logged in.
		assertNull(AppState.getInstance().getUserid());
	}

	@Test
	public void forgotPasswordSendsResetMail() throws Exception {
		t.signUpAtServer("fay@example.com", TestApp.PASSWORD);
		t.click("frame_start_sign_in");
		t.click("frame_login_forgot_password");
		t.type("frame_forgot_password_email_edit", "nobody@example.com");
		t.click("frame_forgot_password_send");
		// An address the server does not know gives a toast and stays on the form.
		assertEquals(I18n.t(t.app, "email_not_found"), toast());

		t.type("frame_forgot_password_email_edit", "fay@example.com");
		t.click("frame_forgot_password_send");
		t.waitFor(() -> t.isShown("frame_forgot_password_sent_message"));
		assertTrue(t.text("frame_forgot_password_sent_message").contains("fay@example.com"));
		// Exactly one reset request is recorded, and it carries fay's address, so the unknown
		// address added none.
		assertEquals(1, t.server.getResetRequests().size());
		assertEquals("fay@example.com", t.server.getResetRequests().get(0).get("email").asText());

		t.click("frame_forgot_password_sent_sign_in");
		assertTrue(t.isShown("frame_login_email_edit"));
		// The sign-in button on the sent page leads to login and hides the sent message.
		assertFalse(t.isShown("frame_forgot_password_sent_message"));
	}

	@Test
	public void forgotPasswordSentShowsAddressWithDollarSign() throws Exception {
		// In a Java regex replacement string, $1 means group one; the sent message must still show
		// the address as it was typed.
		t.signUpAtServer("fay$1@example.com", TestApp.PASSWORD);
		t.click("frame_start_sign_in");
		t.click("frame_login_forgot_password");
		t.type("frame_forgot_password_email_edit", "fay$1@example.com");
		t.click("frame_forgot_password_send");
		t.waitFor(() -> t.isShown("frame_forgot_password_sent_message"));
		assertTrue(t.text("frame_forgot_password_sent_message").contains("fay$1@example.com"));
	}
}
