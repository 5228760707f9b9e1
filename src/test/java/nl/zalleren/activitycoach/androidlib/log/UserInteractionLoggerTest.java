/*
 * Checks two logging paths of the running app. Pausing the activity stores interaction events in
 * the project's local sample database, and a battery broadcast writes a line to the daily log
 * file. events opens a database connection, reads every user_interaction row of the zgtdiameter
 * project and closes the connection each time, so it can be polled repeatedly.
 */
package nl.zalleren.activitycoach.androidlib.log;

import android.content.Intent;
import android.os.BatteryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.activitycoach.androidlib.db.DatabaseLoader;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEvent;
import nl.zalleren.r2d2.client.model.sample.UserInteractionEventTable;
import nl.zalleren.r2d2.dao.DatabaseConnection;

import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Screen use is stored as user_interaction events of the project, and device changes
 * (battery level) go to the app's log file.
 */
@RunWith(RobolectricTestRunner.class)
public class UserInteractionLoggerTest {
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
	public void screenUseIsStoredAndBatteryChangesAreLogged() throws Exception {
		t.launchInProject("zgtdiameter");
		t.controller.pause();
		// Events are stored asynchronously, so the test polls until the pause event is there. The
		// earlier resume of the project's fragment must then be stored too.
		t.waitFor(() -> events().stream().anyMatch(e ->
				e.getType() == UserInteractionEvent.Type.PAUSE_ACTIVITY));
		assertTrue(events().stream().anyMatch(e ->
				e.getType() == UserInteractionEvent.Type.RESUME_FRAGMENT &&
				e.getData().contains("ZGTDiameter")));

		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Level 7 of scale 8 is 87.5 percent, and the expected line shows 87%, so the logged level
		// drops the fraction.
		battery.putExtra(BatteryManager.EXTRA_LEVEL, 7);
		battery.putExtra(BatteryManager.EXTRA_SCALE, 8);
		t.app.sendBroadcast(battery);
		t.idle();
		// The log file sits in log under the files directory, named by today's date in yyyyMMdd
		// form.
		File log = new File(t.app.getFilesDir(), "log/" + new LocalDate().toString("yyyyMMdd") +
				".log");
		assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
				.contains("Battery level: 87%"));
	}

	private static List<UserInteractionEvent> events() {
		try {
			DatabaseConnection conn = DatabaseLoader.openConnection();
			try {
				return DatabaseLoader.initSampleDatabase(conn, "zgtdiameter").select(
						new UserInteractionEventTable(), null, 0, null);
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			// Checked failures are wrapped, so events can be called inside the waitFor and stream
			// lambdas.
			throw new RuntimeException(e);
		}
	}
}
