/*
 * Runs the database layer under Robolectric. Each test starts TestApp, runs AppInit, opens the
 * "zgtdiameter" sample database through DatabaseLoader and registers a listener that collects
 * events for the glucose table only. Rows of a table are stored per user in physical tables named
 * as the table name, "__" and a user key, and reads without a user merge those tables. The tests
 * check several behaviours: failed writes roll back, older table versions are upgraded on restart,
 * SQL criteria and sorts agree with the in-memory matcher, and the action log lets
 * DatabaseSynchronizer send local changes without echoing remote ones and purge records by time
 * range. tearDown removes the listener and closes the connection before stopping the app.
 */
package nl.zalleren.r2d2.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import eu.woolplatform.utils.exception.DatabaseException;
import eu.woolplatform.wool.model.WoolLoggedInteraction;

import nl.zalleren.activitycoach.androidlib.AppInit;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEvent;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogue;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueExtra;
import nl.zalleren.r2d2.client.model.wool.LoggedDialogueTable;
import nl.zalleren.r2d2.client.model.wool.questionnaire.QuestionnaireData;
import nl.zalleren.r2d2.client.project.couch.CouchHbafDataModel;
import nl.zalleren.r2d2.client.project.zgtdiameter.ManualGlucoseSampleTable;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivityGoalsSample;
import nl.zalleren.r2d2.client.sensor.fitbit.FitbitActivityGoalsSampleTable;
import nl.zalleren.r2d2.dao.DatabaseCriteria.And;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Equal;
import nl.zalleren.r2d2.dao.DatabaseCriteria.GreaterEqual;
import nl.zalleren.r2d2.dao.DatabaseCriteria.LessThan;
import nl.zalleren.r2d2.dao.DatabaseCriteria.NotEqual;
import nl.zalleren.r2d2.dao.DatabaseCriteria.Or;
import nl.zalleren.r2d2.dao.listener.DatabaseEvent;
import nl.zalleren.r2d2.dao.listener.DatabaseListener;
import nl.zalleren.r2d2.dao.listener.DatabaseListenerRepository;
import nl.zalleren.r2d2.dao.sync.DatabaseSynchronizer;
import nl.zalleren.r2d2.dao.sync.SyncProgress;
import nl.zalleren.r2d2.dao.sync.SyncTimeRangeRestriction;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The database layer with the tables of the zgtdiameter project, opened through DatabaseLoader
 * with the factory that AppInit registers (SQLite, sync enabled).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	/**
	 * The only table whose events the listener keeps.
	 */
	private static final String GLUCOSE = ManualGlucoseSampleTable.NAME;
	/**
	 * Fixed in UTC, so hour offsets give the same utcTime values whatever the default time zone
	 * is.
	 */
	private static final DateTime T0 = new DateTime(2024, 5, 1, 8, 0, DateTimeZone.UTC);

	/**
	 * Replaced by a new app when a test restarts it.
	 */
	private TestApp t;
	/**
	 * Kept so tearDown can close it; it is set to null after an explicit close so that tearDown
	 * does not close it twice.
	 */
	private DatabaseConnection conn;
	private final List<DatabaseEvent> events = new ArrayList<>();
	/**
	 * A single final instance, so the repository can remove it again by identity.
	 */
	private final DatabaseListener listener = event -> {
		if (event.getTable().equals(GLUCOSE))
			events.add(event);
	};
	/**
	 * A field rather than a local, because the action listener lambda adds to it.
	 */
	private int recordedCount;

	@Before
	public void setUp() throws Exception {
		// Only the app starts here; the database is opened by openSampleDb, so a test can restart
		// the app and open the database again.
		t = TestApp.start();
	}

	@After
	public void tearDown() {
		// Unregisters under the name DatabaseLoader uses for the sample database; this is done
		// before the connection closes and the app stops.
		DatabaseListenerRepository.getInstance().removeDatabaseListener(
				DatabaseLoader.R2D2_SAMPLE_DB_NAME, listener);
		if (conn != null)
			conn.close();
		t.stop();
	}

	/** Starts the app as AppInit does and opens the project's sample database. */
	private Database openSampleDb() throws Exception {
		// AppInit runs with the app and then is waited for, so DatabaseLoader is used only after
		// initialisation has finished.
		AppInit.run(t.app, null);
		t.waitFor(AppInit::isInitialized);
		conn = DatabaseLoader.openConnection();
		Database db = DatabaseLoader.initSampleDatabase(conn, "zgtdiameter");
		// Removing before adding keeps a single registration when openSampleDb runs again after a
		// restart, so events are not counted twice.
		DatabaseListenerRepository.getInstance().removeDatabaseListener(db.getName(), listener);
		DatabaseListenerRepository.getInstance().addDatabaseListener(db.getName(), listener);
		return db;
	}

	/**
	 * The hour is an offset from T0 and may be negative; for example -24 gives a day before T0.
	 */
	private static UShortSample glucose(String user, int hour, int value) {
		return new UShortSample(user, T0.plusHours(hour), value);
	}

	/**
	 * Values keep the order of the query result.
	 */
	private static List<Integer> values(List<UShortSample> samples) {
		return samples.stream().map(UShortSample::getValue).collect(Collectors.toList());
	}

	@Test
	public void projectTableIsWrittenQueriedAndSplitByUser() throws Exception {
		Database db = openSampleDb();
		UShortSample first = glucose("anna", 1, 7);
		UShortSample third = glucose("anna", 3, 9);
		// Four rows for anna and one for bert; one insert call with the list produces a single
		// INSERT event holding all five.
		db.insert(GLUCOSE, Arrays.asList(first, glucose("anna", 2, 5), third,
				glucose("anna", 4, 6), glucose("bert", 5, 8)));
		// The third row changes from 9 to 4.
		third.setValue(4);
		db.update(GLUCOSE, third);
		// After this delete, anna keeps the hour-2, hour-3 and hour-4 rows with values 5, 4 and 6.
		db.delete(GLUCOSE, first);

		ManualGlucoseSampleTable table = new ManualGlucoseSampleTable();
		// Anna's values of at least 5 are 5 and 6, listed newest first as 6 then 5; a limit of 0
		// returns every match. The next query spans both users, finds 8, 6 and 5, and keeps the
		// first two.
		assertEquals(Arrays.asList(6, 5), values(db.select(table, new And(
				new Equal("user", "anna"), new GreaterEqual("value", 5)), 0,
				new DatabaseSort("utcTime", false))));
		// without a user, the per-user tables are merged, sorted and limited
		assertEquals(Arrays.asList(8, 6), values(db.select(table,
				new GreaterEqual("value", 5), 2, new DatabaseSort("value", false))));
		// Anna's three remaining rows; the deleted one is not counted.
		assertEquals(3, db.count(GLUCOSE, new Equal("user", "anna")));

		// One key each for anna and bert, and each physical table holds rows of its own user only.
		List<UserTableKey> keys = db.getUserTableKeys(GLUCOSE);
		assertEquals(2, keys.size());
		for (UserTableKey key : keys) {
			// Reading by physical name goes straight to one user's table.
			for (Map<String,Object> row : db.selectMaps(GLUCOSE + "__" + key.getKey(), null, 0))
				assertEquals(key.getUser(), row.get("user"));
		}
		// The deleted record is gone even when it is looked up by its ID.
		assertEquals(0, db.count(GLUCOSE, new Equal("id", first.getId())));

		// Events arrive in call order, one per call.
		assertEquals(Arrays.asList(DatabaseEvent.Type.INSERT, DatabaseEvent.Type.UPDATE,
				DatabaseEvent.Type.DELETE), events.stream().map(DatabaseEvent::getType)
				.collect(Collectors.toList()));
		assertEquals(5, ((DatabaseEvent.Insert)events.get(0)).getValues().size());
		// The update event carries the new value 4.
		assertEquals(4, ((DatabaseEvent.Update)events.get(1)).getValues().get("value"));
	}

	/** A batch with a failing row and a column rename that fails leave the table as it was. */
	@Test
	public void failedInsertOrColumnRenameChangesNothing() throws Exception {
		Database db = openSampleDb();
		UShortSample kept = glucose("anna", 1, 7);
		// The row that must survive the failing batch.
		db.insert(GLUCOSE, kept);
		UShortSample added = glucose("anna", 2, 5);
		// the second row repeats the first row's ID
		assertThrows(DatabaseException.class, () -> db.insert(GLUCOSE,
				Arrays.asList(added, added)));
		// Anna still has only the first row, so the valid row of the failed batch was not kept
		// either.
		assertEquals(1, db.count(GLUCOSE, new Equal("user", "anna")));

		// The physical name is built the same way the layer names its per-user tables.
		String physical = GLUCOSE + "__" + db.getUserTableKey(GLUCOSE, "anna").getKey();
		// the new name is taken by another column
		assertThrows(DatabaseException.class, () -> db.renameColumn(physical, "value",
				"utcTime"));
		// After the failed rename, the value column still reads 7.
		assertEquals(Arrays.asList(7), values(db.select(new ManualGlucoseSampleTable(),
				new Equal("user", "anna"), 0)));
	}

	@Test
	public void olderTablesAreUpgradedAndJsonColumnsRoundTrip() throws Exception {
		Database db = openSampleDb();
		// The dialogue fills the columns stored as JSON: the interaction list and the extra
		// object.
		LoggedDialogue dialogue = new LoggedDialogue("anna", T0);
		dialogue.setDialogueName("intro");
		dialogue.setCompleted(true);
		dialogue.setInteractionList(new ArrayList<>(Collections.singletonList(
				new WoolLoggedInteraction(T0.getMillis(), null, "agent", "intro",
				"Start", -1, "Hello", 2))));
		dialogue.setExtraObject(new LoggedDialogueExtra("main", true));
		dialogue.setLanguage("nl");
		// The insert creates anna's physical table for the dialogues.
		db.insert(LoggedDialogueTable.NAME, dialogue);

		// make the per-user table look like version 0: column "account", no "cancelled"
		String physical = LoggedDialogueTable.NAME + "__" +
				db.getUserTableKey(LoggedDialogueTable.NAME, "anna").getKey();
		// Drops "cancelled" and adds "account", then sets the version row to 0, so the next
		// initialisation takes this table through the upgrade.
		db.dropColumn(physical, "cancelled");
		db.addColumn(physical, new DatabaseColumnDef("account", DatabaseType.STRING));
		// The version table is keyed by table name, and for a split table that is the physical
		// name.
		db.update(Database.VERSION_TABLE, new Equal("id", physical),
				Collections.singletonMap("version", 0));
		// and a Fitbit table of version 0, when it was not split by user yet
		String goals = FitbitActivityGoalsSampleTable.NAME;
		// The rows are mapped by hand and given IDs, because insertDb writes raw maps into the
		// unsplit table.
		List<Map<String,Object>> oldRows = new ArrayList<>();
		for (String user : new String[] { "anna", "bert" }) {
			FitbitActivityGoalsSample sample = new FitbitActivityGoalsSample(user,
					T0.toLocalDateTime());
			// Different step counts tell the two users apart after the split: 8000 for anna, 6000
			// for bert.
			sample.setSteps(user.equals("anna") ? 8000 : 6000);
			sample.setId(Database.newId());
			oldRows.add(new DatabaseObjectMapper().objectToMap(sample, false));
		}
		db.insertDb(goals, oldRows);
		db.update(Database.VERSION_TABLE, new Equal("id", goals),
				Collections.singletonMap("version", 0));
		// The connection is closed and cleared so the restart opens a new one and tearDown skips
		// it.
		conn.close();
		conn = null;

		// restart the app: the tables are initialised again
		t.stop();
		// The app is started again so that initialisation runs once more on the altered tables.
		t = TestApp.start();
		db = openSampleDb();
		// The upgrade removed "account", added "cancelled" with 0, and left the table at version
		// 2.
		Map<String,Object> row = db.selectMaps(physical, null, 0).get(0);
		assertFalse(row.containsKey("account"));
		assertEquals(0, ((Number)row.get("cancelled")).intValue());
		assertEquals(2, ((Number)db.selectMaps(Database.VERSION_TABLE,
				new Equal("id", physical), 0).get(0).get("version")).intValue());

		// The old rows left the unsplit table and went to one physical table per user; bert's row
		// keeps its 6000 steps.
		assertTrue(db.selectDbMaps(goals, null, 0, null).isEmpty());
		assertEquals(2, db.getUserTableKeys(goals).size());
		assertEquals(6000, db.selectOne(new FitbitActivityGoalsSampleTable(),
				new Equal("user", "bert")).getSteps());

		// Reading through the table class converts the JSON columns back into objects.
		LoggedDialogue read = db.selectOne(new LoggedDialogueTable(),
				new Equal("user", "anna"));
		assertEquals("intro", read.getDialogueName());
		assertTrue(read.isCompleted());
		assertFalse(read.isCancelled());
		assertEquals("Hello", read.getInteractionList().get(0).getStatement());
		assertEquals(2, read.getInteractionList().get(0).getReplyId());
		assertEquals("nl", read.getLanguage());
		assertEquals("main", read.getExtraObject().getSourceDialogue());
	}

	@Test
	public void criteriaAndSortInSqlAgreeWithMemory() throws Exception {
		Database db = openSampleDb();
		String table = UserInteractionEventTable.NAME;
		List<UserInteractionEvent> rows = new ArrayList<>();
		// The data values mix null, the same letter in two cases, numeric strings and an empty
		// string, so each criterion meets these kinds of value.
		String[] data = { null, "b", "10", "9", "B", "" };
		for (int i = 0; i < data.length; i++) {
			// Rows are seven seconds apart, so t14 is exactly the utcTime of the third row.
			UserInteractionEvent event = new UserInteractionEvent("anna", T0.plusSeconds(i * 7));
			// The type cycles through the enum values, giving the type sort repeated values to
			// break ties on.
			event.setType(UserInteractionEvent.Type.values()[
					i % UserInteractionEvent.Type.values().length]);
			event.setData(data[i]);
			rows.add(event);
		}
		db.insert(table, rows);
		List<Map<String,Object>> all = db.selectMaps(table, null, 0);
		// The same time is given once as a string and once as a long, and once as a number for the
		// data column, so mixed value types are also compared.
		long t14 = T0.plusSeconds(14).getMillis();
		List<DatabaseCriteria> criteria = Arrays.asList(
				new Equal("data", null),
				new NotEqual("data", null),
				new NotEqual("data", "b"),
				new GreaterEqual("data", "9"),
				new LessThan("data", 10),
				new Equal("data", 10),
				new GreaterEqual("utcTime", Long.toString(t14)),
				new LessThan("utcTime", t14),
				new Or(new Equal("data", "b"), new And(new GreaterEqual("utcTime", t14),
						new NotEqual("data", "9"))),
				new And());
		for (DatabaseCriteria c : criteria) {
			// Both ID lists are sorted so that only the set of matches is compared; the
			// criterion's text names a failing case.
			List<Object> inMemory = all.stream().filter(r -> DatabaseCriteriaMatcher.matches(r, c))
					.map(r -> r.get("id")).sorted().collect(Collectors.toList());
			List<Object> inSql = db.selectMaps(table, c, 0).stream().map(r -> r.get("id"))
					.sorted().collect(Collectors.toList());
			assertEquals(c.toString(), inMemory, inSql);
		}
		// Sorts compare whole ordered rows; the second sort orders by type descending and breaks
		// ties by utcTime ascending.
		for (DatabaseSort[] sort : new DatabaseSort[][] {
				{ new DatabaseSort("data", true) },
				{ new DatabaseSort("type", false), new DatabaseSort("utcTime", true) } }) {
			List<Map<String,Object>> sorted = new ArrayList<>(all);
			// The in-memory comparator must give the same order as the SQL query.
			sorted.sort(new DatabaseObjectMapComparator(sort));
			assertEquals(sorted, db.selectMaps(table, null, 0, sort));
		}
	}

	@Test
	public void localActionsAreRecordedAndRemoteActionsNotEchoed() throws Exception {
		Database db = openSampleDb();
		List<DatabaseAction> recorded = new ArrayList<>();
		// This listener receives every action recorded for a local write, whatever its user.
		DatabaseListenerRepository.getInstance().addDatabaseActionListener(db.getName(),
				(user, table, actions) -> recorded.addAll(actions));
		UShortSample sample = glucose("anna", 1, 7);
		db.insert(GLUCOSE, sample);
		sample.setValue(8);
		db.update(GLUCOSE, sample);
		// Three actions are recorded: anna's insert and update, then bert's insert.
		db.insert(GLUCOSE, glucose("bert", 1, 3));

		DatabaseSynchronizer sync = new DatabaseSynchronizer();
		// Restricted to anna and the glucose table, so bert's insert is not among the actions
		// returned.
		sync.setUser("anna");
		sync.setIncludeTables(Collections.singletonList(GLUCOSE));
		List<SyncProgress> progress = sync.getProgress(db, true);
		List<DatabaseAction> actions = sync.getLocalActions(db, progress, 0);
		assertEquals(Arrays.asList(DatabaseAction.Action.INSERT, DatabaseAction.Action.UPDATE),
				actions.stream().map(DatabaseAction::getAction).collect(Collectors.toList()));
		assertEquals(sample.getId(), actions.get(1).getRecordId());
		// The update action carries the changed value as JSON.
		assertTrue(actions.get(1).getData().contains("\"value\":8"));
		// The listener saw all three actions, including bert's.
		assertEquals(3, recorded.size());
		// Saving progress past the returned actions leaves nothing pending on the next call.
		sync.saveProgress(db, true, DatabaseSynchronizer.updateProgress(progress, actions));
		assertTrue(sync.getLocalActions(db, sync.getProgress(db, true), 0).isEmpty());

		// actions from the server: a new record, a change and a delete
		DatabaseAction remoteInsert = new DatabaseAction(GLUCOSE, "anna", "r1",
				DatabaseAction.Action.INSERT, "{\"utcTime\":" + T0.getMillis() +
				",\"localTime\":\"2024-05-01T08:00:00.000\",\"value\":11}");
		// The remote update carries only the changed field.
		DatabaseAction remoteUpdate = new DatabaseAction(GLUCOSE, "anna", sample.getId(),
				DatabaseAction.Action.UPDATE, "{\"value\":12}");
		// Both lists are cleared, so only what the remote writes cause is counted.
		events.clear();
		recorded.clear();
		// The remote writes raise two database events but record no actions, so they are not sent
		// back to the server.
		sync.writeRemoteActions(db, Arrays.asList(remoteInsert, remoteUpdate));
		ManualGlucoseSampleTable table = new ManualGlucoseSampleTable();
		assertEquals(11, (int)db.selectOne(table, new Equal("id", "r1")).getValue());
		assertEquals(12, (int)db.selectOne(table, new Equal("id", sample.getId())).getValue());
		assertEquals(2, events.size());
		assertTrue(recorded.isEmpty());
		sync.writeRemoteActions(db, Collections.singletonList(new DatabaseAction(GLUCOSE,
				"anna", "r1", DatabaseAction.Action.DELETE, null)));
		// After the remote delete of r1, only the local sample remains for anna.
		assertEquals(1, db.count(GLUCOSE, new Equal("user", "anna")));
		assertTrue(sync.getLocalActions(db, sync.getProgress(db, true), 0).isEmpty());
	}

	@Test
	public void timeRangePurgeKeepsUnsentRecords() throws Exception {
		Database db = openSampleDb();
		// Rows at T0 minus 24 hours, plus 1 hour and plus 30 hours for anna, and one for bert a
		// day before T0.
		UShortSample before = glucose("anna", -24, 1);
		UShortSample inside = glucose("anna", 1, 2);
		UShortSample after = glucose("anna", 30, 3);
		UShortSample other = glucose("bert", -24, 4);
		db.insert(GLUCOSE, Arrays.asList(before, inside, after, other));
		DatabaseSynchronizer sync = new DatabaseSynchronizer();
		sync.setUser("anna");
		// Progress is saved after all four inserts, so they count as sent.
		List<SyncProgress> progress = sync.getProgress(db, true);
		sync.saveProgress(db, true, DatabaseSynchronizer.updateProgress(progress,
				sync.getLocalActions(db, progress, 0)));
		after.setValue(33);
		db.update(GLUCOSE, after); // not sent yet
		// The counter starts from zero, and the listener is added only after the unsent update.
		recordedCount = 0;
		DatabaseListenerRepository.getInstance().addDatabaseActionListener(db.getName(),
				(user, table, actions) -> recordedCount += actions.size());

		// Keeps glucose records from T0 to T0 plus one day.
		sync.setTimeRangeRestrictions(Collections.singletonList(new SyncTimeRangeRestriction(
				GLUCOSE, T0.getMillis(), T0.plusDays(1).getMillis())));
		// The purge removes anna's row from before T0. Her row at 30 hours lies outside the range
		// too but has an unsent update, so it stays with value 33. Bert's row is not touched, and
		// the purge records no actions.
		sync.purgeTimeRangeRecords(db, null);
		ManualGlucoseSampleTable table = new ManualGlucoseSampleTable();
		assertEquals(Arrays.asList(2, 33), values(db.select(table,
				new Equal("user", "anna"), 0, new DatabaseSort("utcTime", true))));
		assertEquals(1, db.count(GLUCOSE, new Equal("user", "bert")));
		assertEquals(0, recordedCount);
		// the actions of the purged record are gone, the unsent update is still there
		sync.setTimeRangeRestrictions(null);
		List<DatabaseAction> pending = sync.getLocalActions(db, Collections.emptyList(), 0);
		assertFalse(pending.stream().anyMatch(a -> a.getRecordId().equals(before.getId())));
		assertEquals(after.getId(), pending.get(pending.size() - 1).getRecordId());
	}

	@Test
	public void mapperUsesGettersAndSettersOfJsonColumns() throws Exception {
		// The mapper is used on its own, without a database.
		DatabaseObjectMapper mapper = new DatabaseObjectMapper();
		QuestionnaireData data = new QuestionnaireData("anna");
		data.setQuestionnaireName("pain");
		data.addReply(1000, "q1", 3);
		// Replies are stored as a JSON string column, read through the getter.
		Map<String,Object> map = mapper.objectToMap(data, false);
		assertTrue(((String)map.get("replies")).contains("q1"));
		// Mapping back fills the replies through the setter.
		QuestionnaireData read = mapper.mapToObject(map, QuestionnaireData.class, false);
		assertEquals(3, read.getReplyId("q1"));
		QuestionnaireData copy = new QuestionnaireData();
		// copyFrom also carries the replies over.
		copy.copyFrom(data);
		assertEquals(3, copy.getReplyId("q1"));

		CouchHbafDataModel model = new CouchHbafDataModel("anna", T0);
		model.setDataMap(Collections.singletonMap("steps", 1200));
		// The same flag is passed in both directions, and the data map survives the round trip.
		CouchHbafDataModel modelRead = mapper.mapToObject(mapper.objectToMap(model, true),
				CouchHbafDataModel.class, true);
		assertEquals(1200, modelRead.getDataMap().get("steps"));
	}
}
