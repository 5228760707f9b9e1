/*
 * Uploads the app's daily log files and zipped log files to an R2D2 server, resuming from the last
 * synced date and byte offset kept in AppState. A writeLogs call holds FileLogger.ARCHIVE_LOCK,
 * then does a pass for plain logs and a pass for zip files. Each pass reads the sync state, builds
 * a LogUpdate (a file plus a byte range) for each pending file and sends each range in batches
 * through R2D2Client. Reading and saving AppState are posted to the handler's thread while the
 * calling thread blocks on lock until that work signals it, so writeLogs has to be called from a
 * thread other than the handler's.
 */
package nl.zalleren.activitycoach.androidlib.service;

import android.content.Context;
import android.os.Handler;

import eu.woolplatform.utils.AppComponents;
import eu.woolplatform.utils.exception.HandledException;
import eu.woolplatform.utils.exception.ParseException;
import eu.woolplatform.utils.http.HttpClientException;
import eu.woolplatform.utils.log.FileLogger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.zalleren.activitycoach.androidlib.AppState;
import nl.zalleren.activitycoach.androidlib.model.MobileAppConfig;
import nl.zalleren.r2d2.client.R2D2Client;
import nl.zalleren.r2d2.client.exception.R2D2ClientException;
import nl.zalleren.r2d2.client.model.MobileApp;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;

public class R2D2LogSynchronizer {
	private static final String LOGTAG = R2D2LogSynchronizer.class.getSimpleName();
	/**
	 * Largest number of bytes sent in one writeMobileLog call, 102400. For example, a 250000-byte
	 * range starting at 0 goes out as 102400, 102400 and 45200 bytes at offsets 0, 102400 and
	 * 204800.
	 */
	private static final int MAX_BATCH_SIZE = 100 * 1024;

	private Context context;
	private Handler handler;
	private String deviceId;
	private MobileApp app;
	private Logger logger;
	private R2D2Client client;
	
	// Values determined by reading application state
	private boolean syncStateRead;
	/**
	 * Last synced plain log date and byte offset, copied from AppState by readSyncState before
	 * each pass. A null date means no plain log was synced yet.
	 */
	private LocalDate lastDate;
	private long lastPosition;
	/**
	 * Same as lastDate and lastPosition, but for the zip files.
	 */
	private LocalDate lastZipDate;
	private long lastZipPosition;

	// Thread communication
	private boolean closed = false;
	/**
	 * Monitor that guards closed and the hand-off flags, and on which the calling thread waits
	 * while the handler's thread reads or saves AppState.
	 */
	private final Object lock = new Object();
	/**
	 * Set by the posted save in saveProgress; saveProgress waits until it turns true.
	 */
	private boolean savedProgress;

	public R2D2LogSynchronizer(Context context, Handler handler, MobileApp app,
			String deviceId) {
		this.context = context;
		this.handler = handler;
		this.deviceId = deviceId;
		this.app = app;
		MobileAppConfig config = MobileAppConfig.getInstance();
		client = new R2D2Client(config.getR2D2BaseUrl());
		logger = AppComponents.getLogger(LOGTAG);
	}
	
	/**
	 * A second call returns early. Once closed is set, writeLogsLock stops logging errors, so
	 * failures raised by closing the client during an upload are not reported.
	 */
	public void close() {
		synchronized (lock) {
			if (closed) {
				return;
			}
			closed = true;
			client.close();
		}
	}
	
	/**
	 * Syncs every pending plain log first, then every pending zip file. Failures are logged and
	 * not thrown, so a failed plain log pass doesn't stop the zip pass.
	 */
	public void writeLogs(String authToken) {
		StorageSpaceLogger spaceLogger = new StorageSpaceLogger(context);
		spaceLogger.runRootSize();
		
		synchronized (FileLogger.ARCHIVE_LOCK) {
			writeLogsLock(authToken, false);
			writeLogsLock(authToken, true);
		}
	}
	
	/**
	 * Syncs only the files for one date. Unlike the other overload, a failure ends in
	 * HandledException, so if the plain log fails the zip pass never runs.
	 */
	public void writeLogs(String authToken, LocalDate date)
			throws HandledException {
		synchronized (FileLogger.ARCHIVE_LOCK) {
			writeLogsLock(authToken, date, false);
			writeLogsLock(authToken, date, true);
		}
	}
	
	private void writeLogsLock(String authToken, boolean writeZip) {
		// The state is read again for each pass so that each kind uses its own stored date and
		// offset.
		readSyncState();
		List<LogUpdate> updates = getLogUpdates(writeZip);
		if (updates.isEmpty()) {
			logger.info("No new {} to synchronize",
					(writeZip ? "zipped logs" : "logs"));
			return;
		}
		try {
			logger.info("Start {} synchronization",
					(writeZip ? "zipped log" : "log"));
			client.setAuthToken("X-Auth-Token", authToken);
			// The first failure ends the loop. Progress saved for earlier batches stays, so the
			// next run resumes after the last accepted batch.
			for (LogUpdate update : updates) {
				writeLogFile(client, update, false, writeZip);
			}
			logger.info("Completed {} synchronization",
					(writeZip ? "zipped log" : "log"));
		} catch (R2D2ClientException e) {
			if (!closed) {
				logger.error("R2D2 error at write logs: " + e.getMessage());
			}
		} catch (HttpClientException e) {
			if (!closed) {
				logger.error("HTTP error at write logs: " + e.getMessage());
			}
		} catch (ParseException e) {
			if (!closed) {
				logger.error("Response parse error at write logs: " +
						e.getMessage());
			}
		} catch (IOException e) {
			if (!closed) {
				logger.error("I/O error at write logs: " + e.getMessage());
			}
		}
	}
	
	private void writeLogsLock(String authToken, LocalDate date,
			boolean writeZip) throws HandledException {
		readSyncState();
		String dateStr = date.toString("yyyy-MM-dd");
		LogUpdate update = getLogUpdate(date, writeZip);
		if (update == null) {
			logger.info("No new {} to synchronize for {}",
					(writeZip ? "zipped logs" : "logs"), dateStr);
			return;
		}
		try {
			logger.info("Start {} synchronization for {}",
					(writeZip ? "zipped log" : "log"), dateStr);
			client.setAuthToken("X-Auth-Token", authToken);
			// handleSync is true here, so saveProgress moves the stored offset only when date
			// equals the stored last date of that kind.
			writeLogFile(client, update, true, writeZip);
			logger.info("Completed {} synchronization for {}",
					(writeZip ? "zipped log" : "log"), dateStr);
		} catch (R2D2ClientException|HttpClientException|ParseException|
				IOException e) {
			if (!closed) {
				logger.error("Can't write {} to R2D2: {}",
						(writeZip ? "zipped logs" : "logs"), e.getMessage());
			}
			throw new HandledException();
		}
	}
	
	private void readSyncState() {
		// The flag is cleared before posting and is set under the same lock as the wait. A
		// notifyAll that comes before wait is therefore not lost, and the while loop also absorbs
		// spurious wakeups.
		syncStateRead = false;
		handler.post(() -> {
			synchronized (lock) {
				AppState state = AppState.getInstance();
				syncStateRead = true;
				lastDate = state.getLastSyncLogFileDate();
				lastPosition = state.getLastSyncLogFilePosition();
				lastZipDate = state.getLastSyncZipLogFileDate();
				lastZipPosition = state.getLastSyncZipLogFilePosition();
				lock.notifyAll();
			}
		});
		synchronized (lock) {
			while (!syncStateRead) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Normally should never happen. Throw error
					throw new RuntimeException("Thread interrupted", e);
				}
			}
		}
	}
	
	/**
	 * Skips to update.start, then sends the bytes up to update.end in batches and saves the new
	 * end offset after each accepted batch, so an interrupted upload resumes there. update.end was
	 * measured when the update was built, so bytes appended later wait for the next run.
	 */
	private void writeLogFile(R2D2Client client, LogUpdate update,
			boolean handleSync, boolean sendZip) throws R2D2ClientException,
			HttpClientException, ParseException, IOException {
		try (FileInputStream in = new FileInputStream(update.file)) {
			// Read up to start position
			long skipped = 0;
			// skip may skip fewer bytes than asked, so it is repeated until start is reached.
			while (skipped < update.start) {
				skipped += in.skip(update.start - skipped);
			}
			long written = update.start;
			while (written < update.end) {
				int maxRead = MAX_BATCH_SIZE;
				if (update.end - written < MAX_BATCH_SIZE) {
					maxRead = (int)(update.end - written);
				}
				// Read bytes from log file
				byte[] bytes = new byte[maxRead];
				readLogBytes(in, bytes);
				// Send bytes to R2D2
				logger.debug("Start writeMobileLog({}, {}, {}, {}, {} bytes)",
						app.appName() + "." + (sendZip ? "zip" : "log"),
						deviceId, update.date.toString("yyyy-MM-dd"), written,
						bytes.length);
				client.writeMobileLog(app, deviceId, update.date, written,
						sendZip, bytes);
				logger.debug("End writeMobileLog");
				// Update written position
				written += bytes.length;
				// Saved only after the server accepted the batch, so a failed send is retried from
				// the same offset.
				saveProgress(update.date, written, handleSync, sendZip);
			}
			logger.debug("Sent {} to R2D2: {} [{} - {}]",
					(sendZip ? "zipped log file" : "log file"),
					update.date.toString("yyyy-MM-dd"), update.start,
					update.end);
		}
	}
	
	/**
	 * Fills the whole array, looping because read may return fewer bytes than asked. If the file
	 * ends before the range does, an EOFException results, which writeLogsLock reports as an I/O
	 * error.
	 */
	private void readLogBytes(FileInputStream in, byte[] bytes)
			throws IOException {
		int read = 0;
		while (read < bytes.length) {
			int readNow = in.read(bytes, read, bytes.length - read);
			if (readNow <= 0) {
				throw new EOFException("End of file");
			}
			read += readNow;
		}
	}

	private void saveProgress(LocalDate date, long position,
			boolean saveProgress, boolean zip) {
		LocalDate lastDate = zip ? lastZipDate : this.lastDate;
		// For a date-targeted sync, saving is skipped unless the date matches the stored last
		// date, so uploading another single day leaves the stored offset alone. Otherwise the save
		// is posted to the handler's thread and waited for, as in readSyncState.
		if (saveProgress && (lastDate == null || !lastDate.isEqual(date))) {
			return;
		}
		savedProgress = false;
		handler.post(() -> {
			synchronized (lock) {
				saveProgressUi(date, position, zip);
				savedProgress = true;
				lock.notifyAll();
			}
		});
		synchronized (lock) {
			while (!savedProgress) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// Normally should never happen. Throw error.
					throw new RuntimeException("Thread interrupted", e);
				}
			}
		}
	}
	
	private void saveProgressUi(LocalDate date, long position, boolean zip) {
		AppState state = AppState.getInstance();
		if (zip) {
			state.setLastSyncZipLogFile(context, date, position);
		} else {
			state.setLastSyncLogFile(context, date, position);
		}
	}

	/**
	 * Lists files named eight digits plus .log or .zip. Sorting by name puts yyyyMMdd names oldest
	 * first, so the stored date only moves forward.
	 */
	private List<LogUpdate> getLogUpdates(boolean zip) {
		List<String> names = Arrays.asList(new File(context.getFilesDir(),
				"log").list((dir, name) -> name.matches("[0-9]{8}\\." +
				(zip ? "zip" : "log"))));
		Collections.sort(names);
		List<LogUpdate> updates = new ArrayList<>();
		for (String name : names) {
			LogUpdate update = getLogUpdate(name, zip);
			if (update != null) {
				updates.add(update);
			}
		}
		return updates;
	}
	
	private LogUpdate getLogUpdate(LocalDate date, boolean zip) {
		String filename = date.toString("yyyyMMdd") + "." + (zip ? "zip":"log");
		return getLogUpdate(filename, zip);
	}
	
	/**
	 * Returns null if the file is missing or has nothing new. With stored date D and offset 500,
	 * an 800-byte file for D gives the range 500 to 800, and a file for D of 500 bytes or less
	 * gives null. A file after D is sent from 0, and a file before D is skipped.
	 */
	private LogUpdate getLogUpdate(String filename, boolean zip) {
		File log = new File(context.getFilesDir(), "log");
		DateTimeFormatter df = DateTimeFormat.forPattern("yyyyMMdd");
		LogUpdate update = new LogUpdate();
		update.file = new File(log, filename);
		if (!update.file.exists()) {
			return null;
		}
		update.date = df.parseLocalDate(filename.substring(0, 8));
		LocalDate sentDate = zip ? lastZipDate : lastDate;
		long sentPos = zip ? lastZipPosition : lastPosition;
		if (sentDate == null || update.date.isAfter(sentDate)) {
			// Log file hasn't been sent before
			update.start = 0;
			update.end = update.file.length();
		} else if (update.date.isEqual(sentDate)) {
			// Log file has been partly sent
			update.end = update.file.length();
			if (update.end <= sentPos) {
				return null;
			}
			update.start = sentPos;
		} else {
			// Log file has been completely sent
			return null;
		}
		return update;
	}

	/**
	 * Byte range from start (inclusive) to end (exclusive) of one day's file that is still to be
	 * sent.
	 */
	private static class LogUpdate {
		public LocalDate date;
		public File file;
		public long start;
		public long end;
	}
}
