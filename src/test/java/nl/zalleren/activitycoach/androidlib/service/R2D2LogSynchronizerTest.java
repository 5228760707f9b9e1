/*
 * Checks that the daily log files are uploaded: today's as plain text, yesterday's as a zip. It
 * writes one line while the Joda clock is fixed at noon yesterday and one at system time, then
 * waits until yesterday's log has been zipped and its .log removed. R2D2LogSynchronizer.writeLogs
 * then runs on its own thread. Afterwards the server must hold today's text and a zip whose first
 * entry is yesterday's log. AppState must record today and yesterday as the last synced plain and
 * zip dates.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.os.Handler;
import android.os.Looper;

import eu.woolplatform.utils.AppComponents;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.TestApp;
import nl.zalleren.r2d2.client.model.MobileApp;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The daily log files that AppInit's FileLogger writes (older days zipped) are uploaded by
 * R2D2LogSynchronizer as UserSyncTask runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class R2D2LogSynchronizerTest {
	private TestApp t;

	@Before
	public void setUp() throws Exception {
		t = TestApp.start();
	}

	/**
	 * Restores the Joda system clock before stopping, so a fixed time never leaks into later
	 * tests.
	 */
	@After
	public void tearDown() {
		DateTimeUtils.setCurrentMillisSystem();
		t.stop();
	}

	@Test
	public void dailyLogFilesAreUploaded() throws Exception {
		t.launchInProject("zgtdiameter");
		// the log files are named by the wall clock's date
		DateTimeUtils.setCurrentMillisSystem();
		LocalDate today = new LocalDate();
		LocalDate yesterday = today.minusDays(1);
		org.slf4j.Logger logger = AppComponents.getLogger("LogTest");
		// Noon keeps the fixed instant well inside yesterday, so the line lands in yesterday's
		// file.
		DateTimeUtils.setCurrentMillisFixed(yesterday.toDateTimeAtStartOfDay().plusHours(12)
				.getMillis());
		logger.info("line of yesterday");
		DateTimeUtils.setCurrentMillisSystem();
		logger.info("line of today");
		File logDir = new File(t.app.getFilesDir(), "log");
		String yesterdayName = yesterday.toString("yyyyMMdd");
		// Upload is only checked once yesterday's log exists only as a zip, the state in which it
		// is sent as a zip.
		t.waitFor(() -> new File(logDir, yesterdayName + ".zip").exists() &&
				!new File(logDir, yesterdayName + ".log").exists());

		AppState state = AppState.getInstance();
		String device = state.getDeviceId(t.app);
		MobileApp app = MobileApp.forAppPackage(t.app.getPackageName());
		R2D2LogSynchronizer sync = new R2D2LogSynchronizer(t.app,
				new Handler(Looper.getMainLooper()), app, device);
		// Runs off the test thread while waitFor keeps the test polling; the synchronizer is
		// closed only after the thread ends.
		Thread thread = new Thread(() -> sync.writeLogs(state.getToken()));
		thread.start();
		t.waitFor(() -> !thread.isAlive());
		sync.close();

		// The server keys logs by yyyy-MM-dd dates, while files are named yyyyMMdd; false asks for
		// the plain log, true for the zip.
		String todayLog = new String(t.server.getMobileLog(app.name(), device,
				today.toString(), false), StandardCharsets.UTF_8);
		assertTrue(todayLog.contains("LogTest: line of today"));
		byte[] zip = t.server.getMobileLog(app.name(), device, yesterday.toString(), true);
		assertNotNull(zip);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			assertEquals(yesterdayName + ".log", in.getNextEntry().getName());
			String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(text.contains("LogTest: line of yesterday"));
		}
		// Recorded progress: the plain log reached today's date and the zip reached yesterday's.
		assertEquals(today, state.getLastSyncLogFileDate());
		assertEquals(yesterday, state.getLastSyncZipLogFileDate());
	}
}
