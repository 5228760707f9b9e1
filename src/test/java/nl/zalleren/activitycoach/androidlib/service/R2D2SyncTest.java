package nl.zalleren.activitycoach.androidlib.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.net.ConnectivityManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Map;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.AndroidSQLiteDatabaseFactory;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.activitycoach.zgtdiameter.ZGTDiameterPhysicalActivityProjectReader;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.SyncRestriction;
import nl.zalleren.r2d2.client.model.MobileApp;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoal;
import nl.zalleren.r2d2.client.model.idss.automaticgoalsetting.AutomaticGoalTable;
import nl.zalleren.r2d2.client.model.sample.UShortSample;
import nl.zalleren.r2d2.client.project.zgtdiameter.ZGTDiameterProject;
import nl.zalleren.r2d2.dao.Database;
import nl.zalleren.r2d2.dao.DatabaseCriteria;
import nl.zalleren.r2d2.dao.DatabaseConnection;
import nl.zalleren.r2d2.dao.DatabaseSort;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Two devices of one user converge through the server replacement: the app (device A) with its own
 * watch sync, push registration and goal reader; a second phone (device B) syncing its own
 * database with R2D2Client.
 */
@RunWith(RobolectricTestRunner.class)
public class R2D2SyncTest {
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
	public void twoDevicesConverge() throws Exception {
		String user = t.launchInProject("zgtdiameter");
		String project = "zgtdiameter";
		AppState state = AppState.getInstance();
		// the system tells the app's receivers that the network is up
		t.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		t.idle();

		// device B: its own sample database of the project's tables
		AndroidSQLiteDatabaseFactory factory = new AndroidSQLiteDatabaseFactory();
		factory.setContext(t.app);
		factory.setSyncEnabled(true);
		factory.setSaveSyncedRemoteActions(false);
		DatabaseConnection connB = factory.connect();
		Database dbB = connB.initDatabase("device_b_samples",
				new ZGTDiameterProject().getSampleDatabaseTables(), true);
		R2D2Client clientB = t.client(null);
		clientB.login(state.getEmail(), TestApp.PASSWORD, null, false, false);

		// device A: a glucose value entered as ManualGlucoseInputFragment saves it; the app's watch
		// sync writes it, device B reads it
		DatabaseConnection connA = DatabaseLoader.openConnection();
		Database dbA = DatabaseLoader.initSampleDatabase(connA, project);
		dbA.insert("manual_glucose", new UShortSample(user, new DateTime(), 73));
		t.waitFor(() -> {
			try {
				return clientB.getRecords(project, "manual_glucose", null, UShortSample.class,
						false).size() == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		clientB.syncRead(project, 100, null, dbB, user, true, new SyncRestriction(), null);
		List<Map<String,Object>> glucoseB = dbB.selectMaps("manual_glucose", null, 0);
		assertEquals(1, glucoseB.size());
		assertEquals(73, ((Number) glucoseB.get(0).get("value")).intValue());

		// device B writes a step goal for yesterday; the app registered for pushes at start
		t.server.takePushMessages();
		LocalDate today = new LocalDate();
		AutomaticGoal goal = new AutomaticGoal(user,
				today.minusDays(1).toLocalDateTime(new LocalTime(0, 0)),
				today.toLocalDateTime(new LocalTime(0, 0)));
		goal.setGoal(8000);
		String goalTable = new AutomaticGoalTable("weekday_steps").getName();
		dbB.insert(goalTable, goal);
		// and two glucose values, one older than the app's read window of manual_glucose
		dbB.insert("manual_glucose", new UShortSample(user, new DateTime().minusDays(10), 50));
		dbB.insert("manual_glucose", new UShortSample(user, new DateTime().minusHours(1), 90));
		clientB.syncWrite(project, 100, null, dbB, user, new SyncRestriction(), null);
		List<Map<String,String>> pushes = t.server.takePushMessages();
		assertEquals(1, pushes.size());
		Map<String,String> push = pushes.get(0);
		assertEquals(goalTable, push.get("table"));
		assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), push.get("fcmToken"));
		// B does not read its own actions back: a newer local change survives its next read
		dbB.update("manual_glucose", new DatabaseCriteria.Equal("value", 90),
				Collections.singletonMap("value", 95));
		clientB.syncRead(project, 100, null, dbB, user, false, new SyncRestriction(), null);
		assertEquals(1, dbB.count("manual_glucose", new DatabaseCriteria.Equal("value", 95)));

		// the push reaches the app's messaging service, which starts a read sync
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT);
		push.forEach(intent::putExtra);
		Robolectric.buildService(R2D2FirebaseMessagingService.class, intent).create()
				.startCommand(0, 1);
		t.waitFor(() -> {
			try {
				return dbA.count(goalTable, null) == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// the app's normal sync reads the glucose values of its read window only
		List<Object> outcome = new ArrayList<>();
		new R2D2DatabaseSynchronizer(t.app).startSync(R2D2DatabaseSynchronizer.SyncType.NORMAL_SYNC,
				new R2D2DatabaseSynchronizer.SyncListener() {
			public void syncComplete() {
				outcome.add("complete");
			}

			public void syncCancelled() {
				outcome.add("cancelled");
			}

			public void syncError(Exception exception) {
				outcome.add(exception);
			}
		});
		t.waitFor(() -> !outcome.isEmpty());
		assertEquals("complete", outcome.get(0));
		List<Map<String,Object>> glucoseA = dbA.selectMaps("manual_glucose", null, 0,
				new DatabaseSort("utcTime", true));
		assertEquals(2, glucoseA.size());
		assertEquals(90, ((Number) glucoseA.get(0).get("value")).intValue());
		assertEquals(73, ((Number) glucoseA.get(1).get("value")).intValue());

		// the overview's goal reader gives the same goals from the local and the remote database
		ZGTDiameterPhysicalActivityProjectReader reader =
				new ZGTDiameterPhysicalActivityProjectReader();
		int[] expected = { 6000, 8000, 6000 };
		assertArrayEquals(expected, reader.readGoalsLocal(connA, user, today.minusDays(2),
				today.plusDays(1)));
		assertArrayEquals(expected, reader.readGoalsRemote(clientB, user, today.minusDays(2),
				today.plusDays(1)));
		connA.close();
		connB.close();
		clientB.close();
	}

	@Test
	public void mobileLogUpload() throws Exception {
		t.launchInProject("zgtdiameter");
		AppState state = AppState.getInstance();
		LocalDate today = new LocalDate();
		File logDir = new File(t.app.getFilesDir(), "log");
		// a zipped log of two days ago and a plain log of that day too, larger than one batch
		byte[] zip = new byte[300];
		byte[] log = new byte[150 * 1024];
		new Random(1).nextBytes(zip);
		Arrays.fill(log, (byte) 'x');
		log[log.length - 1] = '\n';
		Files.write(new File(logDir, today.minusDays(2).toString("yyyyMMdd") + ".zip").toPath(), zip);
		Files.write(new File(logDir, today.minusDays(2).toString("yyyyMMdd") + ".log").toPath(), log);

		String deviceId = state.getDeviceId(t.app);
		R2D2LogSynchronizer logSync = new R2D2LogSynchronizer(t.app, new Handler(Looper.getMainLooper()),
				MobileApp.ZGTDIAMETER, deviceId);
		Thread thread = new Thread(() -> logSync.writeLogs(state.getToken()));
		thread.start();
		t.waitFor(() -> !thread.isAlive());
		logSync.close();

		assertArrayEquals(zip, t.server.getMobileLog("ZGTDIAMETER", deviceId,
				today.minusDays(2).toString("yyyy-MM-dd"), true));
		// the day's zip does not overwrite the day's log
		assertArrayEquals(log, t.server.getMobileLog("ZGTDIAMETER", deviceId,
				today.minusDays(2).toString("yyyy-MM-dd"), false));
		// the progress is kept: the last log file sent is today's, up to where it was read
		assertEquals(today, state.getLastSyncLogFileDate());
		assertEquals(today.minusDays(2), state.getLastSyncZipLogFileDate());
		assertEquals(300, state.getLastSyncZipLogFilePosition());
	}
}
