/*
 * Exercises R2D2Client over HTTP against an R2D2StubServer that is created and started before each
 * test and stopped after it, so each test talks to a fresh stub. The account test takes one user
 * through sign-up, log-in by e-mail and by user name, status changes set directly on the stub, a
 * password reset and a profile update. It checks each refusal through the error code that
 * R2D2ClientException carries. The sharing test uses two clients, each with its own token. It
 * checks that a grantee sees a subject's records only within the module, access mode and start
 * date of a granted restriction, and that the grantee loses them once the subject deletes the
 * grant.
 */
package nl.zalleren.r2d2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.AccessMode;
import nl.zalleren.r2d2.client.model.LoginUsernameResult;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRestriction;
import nl.zalleren.r2d2.client.model.ProjectUserAccessRule;
import nl.zalleren.r2d2.client.model.Role;
import nl.zalleren.r2d2.client.model.TokenResult;
import nl.zalleren.r2d2.client.model.User;
import nl.zalleren.r2d2.client.model.fooddiary.FoodDiaryEntry;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.project.smartwork.SmartWorkProject;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.server.R2D2StubServer;

/** R2D2Client against the server replacement: accounts with the error codes the fragments handle, and data sharing. */
public class R2D2ClientTest {
	/**
	 * Replaced in each setUp, so state set with setAccountStatus or read with getResetRequests
	 * belongs to the current test only.
	 */
	private R2D2StubServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 is passed in, so base is built from getPort only after start has run.
		server = new R2D2StubServer(0);
		server.start();
		base = "http://localhost:" + server.getPort() + "/r2d2";
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * A normal return ends in fail, whose AssertionError is not caught here. Only
	 * R2D2ClientException is caught, so any other exception escapes and fails the test with its
	 * own error. The code comes from the HTTP error inside the exception, for example
	 * "USER_NOT_FOUND".
	 */
	private static void expectCode(String code, ThrowingRunnable call) throws Exception {
		try {
			call.run();
			fail("expected " + code);
		} catch (R2D2ClientException e) {
			assertEquals(code, e.getHttpError().getCode());
		}
	}

	/**
	 * Needed because the client calls throw checked exceptions, which a lambda given as a Runnable
	 * could not do.
	 */
	private interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void accountsAndErrorCodes() throws Exception {
		R2D2Client client = new R2D2Client(base);
		// The last argument is the project code; the same code later appears as the first entry of
		// the project list. The result supplies both the token and the user name used below.
		TokenResult signup = client.signup("ann@example.com", "secret1", null, false, false,
				"zgtdiameter");
		// The address differs from the first sign-up only in case, yet it still counts as taken.
		expectCode("USER_ALREADY_EXISTS", () -> client.signup("Ann@example.com", "other", null,
				false, false, null));
		// log-in by email and by the user name the sign-up gave
		LoginUsernameResult byEmail = client.loginUsername("ann@example.com", "secret1", null,
				false, false);
		// The user name returned by sign-up is the one that log-in by e-mail reports.
		assertEquals(signup.getUser(), byEmail.getUser());
		assertEquals("ann@example.com", client.loginUsername(signup.getUser(), "secret1", null,
				false, false).getEmail());
		expectCode("INVALID_CREDENTIALS", () -> client.loginUsername("ann@example.com",
				"wrong", null, false, false));
		// An unknown address gives the same code as a wrong password for an existing one.
		expectCode("INVALID_CREDENTIALS", () -> client.login("nobody@example.com", "secret1",
				null, false, false));
		// The status is changed on the stub directly, not through the client.
		server.setAccountStatus("ann@example.com", "INACTIVE");
		expectCode("ACCOUNT_INACTIVE", () -> client.loginUsername("ann@example.com", "secret1",
				null, false, false));
		server.setAccountStatus("ann@example.com", "BLOCKED");
		expectCode("ACCOUNT_BLOCKED", () -> client.login("ann@example.com", "secret1", null,
				false, false));
		// a blocked account's token is refused too
		client.setAuthToken("X-Auth-Token", signup.getToken());
		expectCode("ACCOUNT_BLOCKED", () -> client.getProjectList());
		// Reactivated so that the token calls further down are accepted again.
		server.setAccountStatus("ann@example.com", "ACTIVE");
		expectCode("USER_NOT_FOUND", () -> client.requestResetPassword("nobody@example.com",
				Locale.ENGLISH));
		client.requestResetPassword("ann@example.com", Locale.ENGLISH);
		assertEquals(1, server.getResetRequests().size());

		// the token of the sign-up opens the profile and the project list; a made-up one doesn't
		User user = client.getUser(signup.getUser());
		user.setFirstName("Ann");
		client.updateUser(signup.getUser(), user);
		// A null user name reads the profile of the token's own user, which shows that the update
		// was stored.
		assertEquals("Ann", client.getUser(null).getFirstName());
		assertEquals("zgtdiameter", client.getProjectList().get(0).getCode());
		client.setAuthToken("X-Auth-Token", "made-up");
		// A token the server never issued gets its own code, distinct from the blocked-account
		// refusal above.
		expectCode("AUTH_TOKEN_INVALID", () -> client.getProjectList());
	}

	@Test
	public void dataSharingAccessRules() throws Exception {
		String project = "smartwork";
		// The table name comes from the Fitbit table class, so the test follows whatever name the
		// client uses for that table.
		String steps = new FitbitActivitySampleTable("steps_day").getName();
		R2D2Client ann = new R2D2Client(base);
		TokenResult annLogin = ann.signup("ann@example.com", "pw1", null, false, false, null);
		ann.setAuthToken("X-Auth-Token", annLogin.getToken());
		// Only Ann joins the project; Bob never does, so any access he gets comes from Ann's grant
		// alone.
		ann.addUserToProject(annLogin.getUser(), project, Role.PATIENT);
		R2D2Client bob = new R2D2Client(base);
		TokenResult bobLogin = bob.signup("bob@example.com", "pw2", null, false, false, null);
		bob.setAuthToken("X-Auth-Token", bobLogin.getToken());

		// One sample falls before and one after the 1 March start set below, so the grant must
		// filter by date.
		ann.writeRecords(project, steps, null, Arrays.asList(
				new FloatSample(annLogin.getUser(), new DateTime(2026, 2, 27, 9, 0), 500f),
				new FloatSample(annLogin.getUser(), new DateTime(2026, 3, 2, 9, 0), 700f)), false);
		// Before any grant exists, Bob is refused.
		expectCode("FORBIDDEN", () -> bob.getRecords(project, steps, annLogin.getUser(),
				FloatSample.class, false));
		// The grantee is named by e-mail address; an address with no account is rejected.
		expectCode("USER_NOT_FOUND", () -> ann.setProjectUserAccess(project,
				"nobody@example.com", annLogin.getUser(), null));

		// read access to the activity module from 1 March
		ProjectUserAccessRestriction restriction = new ProjectUserAccessRestriction();
		// The activity module covers the steps table, as the read of shared records below shows.
		restriction.setModule(SmartWorkProject.MODULE_ACTIVITY);
		restriction.setAccessMode(AccessMode.R);
		restriction.setStart(new LocalDate(2026, 3, 1));
		ann.setProjectUserAccess(project, "bob@example.com", annLogin.getUser(),
				Collections.singletonList(restriction));
		List<ProjectUserAccessRule> rules = ann.getProjectUserAccessGrantees(project,
				annLogin.getUser());
		assertEquals(1, rules.size());
		// The grantee is returned as a map, and its e-mail address sits under the key "email".
		assertEquals("bob@example.com", rules.get(0).getGrantee().get("email"));
		ProjectUserAccessRestriction read = rules.get(0).getAccessRestriction().get(0);
		assertEquals(AccessMode.R, read.getAccessMode());
		assertEquals(new LocalDate(2026, 3, 1), read.getStart());
		// No end date was set, so the grant stays open from its start onward.
		assertNull(read.getEnd());
		List<FloatSample> shared = bob.getRecords(project, steps, annLogin.getUser(),
				FloatSample.class, false);
		assertEquals(1, shared.size());
		// Only the 2 March sample, value 700, is returned; the 27 February one, value 500, falls
		// before the start date.
		assertEquals(700f, shared.get(0).getValue(), 0f);
		// not another module, no writing, and only the subject manages access to her data
		expectCode("FORBIDDEN", () -> bob.getRecords(project, "food_diary", annLogin.getUser(),
				FoodDiaryEntry.class, false));
		// The mode is R, so Bob is refused a write even to the table he may read.
		expectCode("FORBIDDEN", () -> bob.writeRecord(project, steps, annLogin.getUser(),
				new FloatSample(annLogin.getUser(), new DateTime(2026, 3, 3, 9, 0), 1f), false));
		// Bob cannot remove even the grant made to himself; only Ann manages it.
		expectCode("FORBIDDEN", () -> bob.deleteProjectUserAccess(project,
				bobLogin.getUser(), annLogin.getUser()));

		ann.deleteProjectUserAccess(project, bobLogin.getUser(), annLogin.getUser());
		assertEquals(0, ann.getProjectUserAccessGrantees(project, annLogin.getUser()).size());
		// Once the grant is deleted, Bob is refused even when he fetches a record by its known ID.
		expectCode("FORBIDDEN", () -> bob.getRecord(project, steps, annLogin.getUser(),
				shared.get(0).getId(), FloatSample.class, false));
		// With a null subject Ann reads her own record, which is still there.
		assertNotNull(ann.getRecord(project, steps, null, shared.get(0).getId(),
				FloatSample.class, false));
	}
}
