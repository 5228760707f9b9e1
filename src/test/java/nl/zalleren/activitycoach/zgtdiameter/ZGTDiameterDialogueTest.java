/*
 * Runs the project's dialogue files through the UserService that launching the project installs,
 * so the steps go through the same service the app uses. Each step is wrapped in an
 * ACWoolDatabaseJob subclass, so it runs the way the screens run it. The start and answer helpers
 * return the next DialogueMessage, or null once the dialogue has ended, and answer picks a reply
 * by matching its text. The tests check the variable store, the variable history rows in the
 * sample database and the week goal text on the overview. A separate test gives a malformed file
 * to a ServiceManager and checks where the parse error points.
 */
package nl.zalleren.activitycoach.zgtdiameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.exception.WoolException;
import eu.woolplatform.wool.execution.ExecuteNodeResult;
import eu.woolplatform.wool.execution.WoolVariableStore;
import eu.woolplatform.wool.model.DialogueState;
import eu.woolplatform.wool.model.protocol.DialogueMessage;
import eu.woolplatform.wool.model.protocol.DialogueMessageFactory;
import eu.woolplatform.wool.model.protocol.ReplyMessage;
import eu.woolplatform.wool.parser.WoolParseException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.androidlib.project.wooltest.WoolTestFileLoader;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolDatabaseJob;
import nl.zalleren.activitycoach.androidlib.wool.ACWoolState;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoal;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.model.sample.FloatSample;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.r2d2.client.model.wool.VariableHistorySample;
import nl.zalleren.r2d2.client.model.wool.VariableHistoryTable;
import nl.zalleren.r2d2.client.model.wool.WoolTestFile;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivitySampleTable;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.wool.agent.userservice.ServiceManager;
import nl.zalleren.wool.agent.userservice.UserService;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The project's dialogue files run node by node through the user service the app set up, as
 * ACWoolFragment drives it, and set the goal variables the overview shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ZGTDiameterDialogueTest {
	private TestApp t;
	/**
	 * Each test sets this from launchInProject before its first step; step passes it to every job,
	 * so start and answer must not run before it is set.
	 */
	private String user;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		t.stop();
	}

	/** One step on the user service, run the way the dialogue screens run it: an ACWoolDatabaseJob. */
	private DialogueMessage step(WoolStep body) throws Exception {
		Step job = new Step(user, body);
		// The result is read straight after run returns, so the job's work must be finished inside
		// run.
		job.run();
		if (!job.isWoolSuccess())
			throw new AssertionError("dialogue step failed", job.getWoolException());
		return job.message;
	}

	/**
	 * Adapts a WoolStep to the job base class, which is built from the project code and the user
	 * and hands the UserService to runWoolJob; the generated message is kept for step to return.
	 */
	private static class Step extends ACWoolDatabaseJob {
		private final WoolStep body;
		private DialogueMessage message;

		Step(String user, WoolStep body) {
			super("zgtdiameter", user);
			this.body = body;
		}

		@Override
		protected void runWoolJob(UserService service)
				throws DatabaseException, IOException, WoolException {
			ExecuteNodeResult node = body.run(service);
			// A null node becomes a null message, which is what answer returns after a reply that
			// ends the dialogue.
			message = node == null ? null : DialogueMessageFactory.generateDialogueMessage(node);
		}
	}

	/**
	 * Exists because the service calls throw checked exceptions that the standard functional
	 * interfaces cannot declare.
	 */
	private interface WoolStep {
		ExecuteNodeResult run(UserService service)
				throws DatabaseException, IOException, WoolException;
	}

	private DialogueMessage start(String dialogue) throws Exception {
		return step(service -> service.startDialogue(dialogue, null, "en",
				new LoggedDialogueExtra(null, false), new DateTime()));
	}

	/** Answers the reply whose text contains the given text, as ACWoolFragment's progress job does. */
	private DialogueMessage answer(DialogueMessage msg, String text, Map<String,?> input)
			throws Exception {
		for (ReplyMessage reply : msg.getReplies()) {
			// The first reply whose statement contains the text is used, so a text found in two
			// replies picks the earlier one; replies without a statement are skipped.
			if (reply.getStatement() == null || !reply.getStatement().toString().contains(text))
				continue;
			return step(service -> {
				// The state is loaded again from the message's logged dialogue id and interaction
				// index, so each answer continues the dialogue that produced that message.
				DialogueState state = service.getDialogueState(msg.getLoggedDialogueId(),
						msg.getLoggedInteractionIndex());
				// Input is stored before the dialogue progresses, so for example fietsminuten is
				// already set when the next node runs.
				if (input != null)
					service.storeReplyInput(state, input, new DateTime());
				return service.progressDialogue(state, reply.getReplyId(), new DateTime());
			});
		}
		// Listing the node and its replies shows which texts were on offer when no reply matches.
		throw new AssertionError("no reply '" + text + "' in " + msg.getNode() + ": " +
				msg.getReplies());
	}

	@Test
	public void setGoalThenReportIt() throws Exception {
		user = t.launchInProject("zgtdiameter");
		UserService service = ACWoolState.getUserService();
		// Launching the project must install the project's own service subclass; the GoalProgress
		// text later depends on what it supplies.
		assertTrue(service instanceof ZGTDiameterUserService);
		WoolVariableStore vars = service.getVariableStore();
		assertFalse(t.isShown("week_goal_text"));

		// no goal yet: the if branch points into the SetGoal dialogue
		DialogueMessage msg = start("Start");
		assertEquals("Coach", msg.getSpeaker());
		assertTrue(msg.getStatement().toString().contains("not chosen a goal"));
		msg = answer(msg, "Choose a goal", null);
		assertEquals("SetGoal", msg.getDialogue());
		msg = answer(msg, "Cycle more", null);
		assertEquals("Cycling", msg.getNode());
		// Stores fietsminuten = 30, the number the overview later shows in "Cycle 30 minutes on 5
		// days".
		msg = answer(msg, "minutes", Collections.singletonMap("fietsminuten", 30));
		msg = answer(msg, "5 days", null);
		assertEquals("GoalSet", msg.getNode());
		assertTrue(msg.getReplies().get(0).isEndsDialogue());
		// The reply that ends the dialogue yields no next node, so answer returns null.
		assertNull(answer(msg, "Thanks", null));
		assertEquals("fietsen", vars.getValue("doeltype"));
		assertEquals("5 days", vars.getValue("fietsdagen"));

		// with a goal the else branch asks about yesterday, the day the overview counts it for
		msg = start("Start");
		assertTrue(msg.getStatement().toString().contains("reach your goal yesterday"));
		msg = answer(msg, "Yes", null);
		assertEquals("Achieved", msg.getNode());
		assertEquals(Boolean.TRUE, vars.getValue("doelbehaald"));
		// the statement text takes the days counted by the project's data controller
		msg = start("GoalProgress");
		// One Yes answer has been recorded so far, so the count reads 1.
		assertTrue(msg.getStatement().toString(),
				msg.getStatement().toString().contains("reached it on 1 days so far"));

		// the overview reads the history of both variables and shows the week goal
		t.idle();
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			Database db = DatabaseLoader.initSampleDatabase(conn, "zgtdiameter");
			for (String name : Arrays.asList("doeltype", "doelbehaald")) {
				List<VariableHistorySample> history = db.select(new VariableHistoryTable(),
						new DatabaseCriteria.And(new DatabaseCriteria.Equal("user", user),
						new DatabaseCriteria.Equal("variable", name)), 0);
				// Each variable was set exactly once in this test, so exactly one history row is
				// expected per variable.
				assertEquals(name, 1, history.size());
			}
		} finally {
			conn.close();
		}
		// The overview updates on its own, so the test polls until the week goal text appears.
		t.waitFor(() -> t.isShown("week_goal_text"));
		assertEquals("Cycle 30 minutes on 5 days", t.text("week_goal_text"));
	}

	/** A steps goal counts the days of the last seven whose steps reach that day's stored goal. */
	@Test
	public void stepsGoalCountsDaysOfLastWeek() throws Exception {
		user = t.launchInProject("zgtdiameter");
		LocalDate today = new LocalDate();
		DatabaseConnection conn = DatabaseLoader.openConnection();
		try {
			Database db = DatabaseLoader.initSampleDatabase(conn, "zgtdiameter");
			// Covers the seven days before today, with today left out. Each day has 5500 steps
			// against a stored goal of 5000, so all 7 days reach their goal and the text must say
			// 7.
			for (int i = 1; i <= 7; i++) {
				LocalDate date = today.minusDays(i);
				db.insert(new FitbitActivitySampleTable("steps_day").getName(),
						new FloatSample(user, date.toDateTimeAtStartOfDay(), 5500));
				// The goal runs from midnight of that day to midnight of the next, so each day's
				// sample falls inside exactly one goal.
				AutomaticGoal goal = new AutomaticGoal(user,
						date.toLocalDateTime(LocalTime.MIDNIGHT),
						date.plusDays(1).toLocalDateTime(LocalTime.MIDNIGHT));
				goal.setGoal(5000);
				db.insert(new AutomaticGoalTable("weekday_steps").getName(), goal);
			}
		} finally {
			conn.close();
		}
		DialogueMessage msg = start("SetGoal");
		msg = answer(msg, "Walk more steps", null);
		// For a steps goal the dialogue ends after OK, with no question about minutes or days.
		assertNull(answer(msg, "OK", null));
		assertEquals("stappen", ACWoolState.getUserService().getVariableStore()
				.getValue("doeltype"));
		msg = start("GoalProgress");
		assertTrue(msg.getStatement().toString(),
				msg.getStatement().toString().contains("reached it on 7 days so far"));
	}

	@Test
	public void parseErrorNamesFileAndLine() throws Exception {
		WoolTestFile file = new WoolTestFile("user", new DateTime());
		file.setPath("en/Broken.wool");
		file.setContents("title: Start\nspeaker: Coach\n---\nHello\n[[OK|End|<<set $x = >>]]\n" +
				"===\n");
		try {
			// No app launch is needed here, because building the ServiceManager parses the files
			// it is given and throws there.
			new ServiceManager(new WoolTestFileLoader(Collections.singletonList(file)));
			fail("expected a parse error");
		} catch (WoolParseException e) {
			assertEquals("en/Broken.wool", e.getFile());
			assertEquals(5, e.getLine());
			// The message starts with the file path and line number, in the form "path, line N: ".
			assertTrue(e.getMessage(), e.getMessage().startsWith("en/Broken.wool, line 5: "));
		}
	}
}
