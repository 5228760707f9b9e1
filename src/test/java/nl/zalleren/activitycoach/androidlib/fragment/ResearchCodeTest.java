/*
 * Tests the research code screen that follows login: a valid code, the no-code choice, rejected
 * codes, and a first sync that fails. setUp signs a user up at the server and stores the
 * credentials in AppState before launch, so the app opens logged in and waits on
 * ResearchCodeFragment. serverProjects reads the user's projects back from the server with the
 * user's token, so tests can check what was joined there as well as in AppState.
 */
package nl.zalleren.activitycoach.androidlib.fragment;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.i18n.I18n;
import nl.zalleren.activitycoach.androidlib.project.ProjectUIRepository;
import nl.zalleren.activitycoach.zgtdiameter.fragment.ZGTDiameterFragment;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.model.LinkedSensor;
import nl.zalleren.r2d2.client.model.LinkedSensorTable;
import nl.zalleren.r2d2.client.model.Project;
import nl.zalleren.r2d2.client.model.SensorProduct;
import nl.zalleren.r2d2.client.model.Role;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Join a project with a research code, then the initial project sync and init. */
@RunWith(RobolectricTestRunner.class)
public class ResearchCodeTest {
	private TestApp t;
	/**
	 * Holds the user id at index 0 and the token at index 1, as setCredentials and client use
	 * them.
	 */
	private String[] user;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
		user = t.signUpAtServer("gina@example.com", TestApp.PASSWORD);
		// Set before launch, so the first screen is the research code one and not the start
		// screen.
		AppState.getInstance().setCredentials(t.app, user[0], user[1], "gina@example.com", null);
		t.launch();
		t.waitForMainFragment(ResearchCodeFragment.class);
	}

	@After
	public void tearDown() {
		t.stop();
	}

	private List<String> serverProjects() throws Exception {
		// Each call opens its own client and closes it in finally.
		R2D2Client client = t.client(user[1]);
		try {
			List<String> codes = new ArrayList<>();
			for (Project p : client.getProjectList())
				codes.add(p.getCode());
			return codes;
		} finally {
			client.close();
		}
	}

	@Test
	public void researchCodeJoinsProjectAndSyncsToMainScreen() throws Exception {
		t.click("frame_select_yes");
		// The spaces and capitals are part of the test: the stored project and research code must
		// be the trimmed, lower-case zgtdiameter.
		t.type("frame_input_edit", " ZGTDiameter ");
		t.click("frame_input_continue");
		// Joining goes through the server, so the test waits until AppState holds a project.
		t.waitFor(() -> AppState.getInstance().getProject() != null);
		assertEquals("zgtdiameter", AppState.getInstance().getProject().getCode());
		assertEquals("zgtdiameter", AppState.getInstance().getResearchCode());
		assertEquals(user[0], AppState.getInstance().getProject().getSyncUser());
		// The server lists this one project for the user and nothing else.
		assertEquals(List.of("zgtdiameter"), serverProjects());

		// the initial sync and project init, then the main screen
		t.waitForMainFragment(ZGTDiameterFragment.class);
		assertTrue(AppState.getInstance().isInitialProjectSync());
	}

	@Test
	public void initialSyncReadsLinkedSensorsFromServer() throws Exception {
		R2D2Client client = t.client(user[1]);
		try {
			LinkedSensor unlinked = new LinkedSensor(user[0], new DateTime().minusDays(2));
			unlinked.setSensor(SensorProduct.FITBIT);
			// The linked row is newer but is written first, so the final check shows that the row
			// is picked by its date and not by the order in which rows were written.
			LinkedSensor linked = new LinkedSensor(user[0], new DateTime().minusDays(1));
			linked.setSensor(SensorProduct.FITBIT);
			linked.setLinked(true);
			client.sensorFitbitCreateLink("zgtdiameter", user[0], "code");
			client.writeRecord("zgtdiameter", LinkedSensorTable.NAME, user[0], linked, false);
			client.writeRecord("zgtdiameter", LinkedSensorTable.NAME, user[0], unlinked, false);
		} finally {
			client.close();
		}
		t.click("frame_select_yes");
		t.type("frame_input_edit", "zgtdiameter");
		t.click("frame_input_continue");
		t.waitForMainFragment(ZGTDiameterFragment.class);
		// the newest row of the sensor counts, and its init job has run
		assertTrue(AppState.getInstance().findLinkedSensor(SensorProduct.FITBIT).isLinked());
	}

	@Test
	public void unknownOrUnlistedCodeIsRejected() throws Exception {
		t.click("frame_select_yes");
		t.type("frame_input_edit", "nosuchproject");
		t.click("frame_input_continue");
		t.waitFor(() -> t.isShown("frame_input_code_error"));
		assertEquals(I18n.t(t.app, "invalid_research_code"), t.text("frame_input_code_error"));
		// a known prefix with more after it fails the project's own check
		t.type("frame_input_edit", "zgtdiameter2");
		t.click("frame_input_continue");
		// idle is used instead of waitFor: the error view is still shown from the previous
		// attempt, so waiting for it would pass at once, before the second attempt is processed.
		t.idle();
		assertTrue(t.isShown("frame_input_code_error"));
		assertNull(AppState.getInstance().getProject());
		// A rejected code joins nothing, either locally or at the server.
		assertTrue(serverProjects().isEmpty());
	}

	@Test
	public void noCodeJoinsDefaultProject() throws Exception {
		t.click("frame_select_no");
		t.waitFor(() -> AppState.getInstance().getProject() != null);
		// The no answer joins the project with code default, both locally and at the server.
		assertEquals("default", AppState.getInstance().getProject().getCode());
		assertEquals(List.of("default"), serverProjects());
		// The expected screen is looked up in ProjectUIRepository rather than named as a fixed
		// class.
		t.waitForMainFragment(ProjectUIRepository.findProjectByCode("default").getMainFragment());
	}

	@Test
	public void syncFailureShowsNetworkError() throws Exception {
		R2D2Client client = t.client(user[1]);
		Project project;
		try {
			client.addUserToProject(user[0], "zgtdiameter", Role.PATIENT);
			// The user has just this one project, so the first entry in the list is zgtdiameter.
			project = client.getProjectList().get(0);
		} finally {
			client.close();
		}
		// The server is stopped after the join, so the initial sync is the first request that
		// fails.
		t.server.stop();
		// as ResearchCodeInputFragment does once the server has accepted the code
		AppState.getInstance().setProject(t.app, project, "zgtdiameter");
		// Makes the screen manager choose the screen for the new project state.
		t.activity().getScreenManager().updateScreen();
		t.waitFor(() -> t.isShown("toast_view"));
		assertEquals(I18n.t(t.app, "network_error"), t.text("toast_view"));
		assertEquals(WaitInitialProjectSyncFragment.class, t.mainFragmentClass());
		// A failed sync leaves the wait screen in place and the initial sync flag unset.
		assertFalse(AppState.getInstance().isInitialProjectSync());
	}
}
