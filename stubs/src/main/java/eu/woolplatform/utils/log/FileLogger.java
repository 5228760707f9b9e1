/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * writes log messages to daily log files. */
package eu.woolplatform.utils.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Writes log messages to one file per day, named yyyyMMdd.log, in a log directory. Files only
 * grow while they are written. Once a day (at the first message of the day), a background
 * thread archives and purges old files while holding {@link #ARCHIVE_LOCK}: a log file that is
 * at least the archive delay old (in days) is replaced by a zip file yyyyMMdd.zip with one entry
 * yyyyMMdd.log, and log and zip files that are more than the purge delay old are deleted. A
 * negative delay disables archiving or purging.
 */
public class FileLogger {
	/**
	 * Lock that is held while files are archived or purged. Hold it while reading the log files
	 * to prevent that they are changed at the same time.
	 */
	public static final Object ARCHIVE_LOCK = new Object();

	private static final DateTimeFormatter FILE_DATE_FORMAT =
			DateTimeFormat.forPattern("yyyyMMdd");

	private final Object lock = new Object();
	private File dir;
	private int archiveDelay = -1;
	private int purgeDelay = -1;
	private LocalDate maintenanceDate = null;

	/**
	 * Constructs a file logger that writes to the specified directory. The directory is created
	 * if it does not exist.
	 *
	 * @throws IOException if the directory can't be created
	 */
	public FileLogger(File dir) throws IOException {
		if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new IOException("Can't create log directory: " +
					dir.getAbsolutePath());
		}
		if (!dir.isDirectory()) {
			throw new IOException("Log directory is not a directory: " +
					dir.getAbsolutePath());
		}
		this.dir = dir;
	}

	/**
	 * Sets the number of days after which a log file is zipped.
	 */
	public void setArchiveDelay(int days) {
		synchronized (lock) {
			archiveDelay = days;
			maintenanceDate = null;
		}
	}

	/**
	 * Sets the number of days after which log and zip files are deleted.
	 */
	public void setPurgeDelay(int days) {
		synchronized (lock) {
			purgeDelay = days;
			maintenanceDate = null;
		}
	}

	/**
	 * Writes a message to the log file of the current day. Errors are written to standard
	 * output.
	 */
	public void write(int priority, String tag, String message) {
		DateTime now = new DateTime();
		LocalDate today = now.toLocalDate();
		String text = now.toString("yyyy-MM-dd HH:mm:ss.SSS") + " " +
				AbstractLogDelegate.priorityName(priority) + "/" + tag + ": " +
				message + "\n";
		boolean runMaintenance = false;
		synchronized (lock) {
			File file = new File(dir, FILE_DATE_FORMAT.print(today) + ".log");
			try {
				if (!dir.exists())
					dir.mkdirs();
				try (Writer writer = new OutputStreamWriter(
						new FileOutputStream(file, true),
						StandardCharsets.UTF_8)) {
					writer.write(text);
				}
			} catch (IOException ex) {
				System.out.println("Can't write to log file " +
						file.getAbsolutePath() + ": " + ex.getMessage());
			}
			if (maintenanceDate == null || !maintenanceDate.isEqual(today)) {
				maintenanceDate = today;
				runMaintenance = true;
			}
		}
		if (runMaintenance) {
			// in another thread, because a thread that holds ARCHIVE_LOCK may be logging
			Thread thread = new Thread(() -> archiveAndPurge(today),
					"FileLogger");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private void archiveAndPurge(LocalDate today) {
		int archiveDelay, purgeDelay;
		synchronized (lock) {
			archiveDelay = this.archiveDelay;
			purgeDelay = this.purgeDelay;
		}
		synchronized (ARCHIVE_LOCK) {
			File[] files = dir.listFiles();
			if (files == null)
				return;
			for (File file : files) {
				String name = file.getName();
				if (!name.matches("[0-9]{8}\\.(log|zip)"))
					continue;
				LocalDate date;
				try {
					date = FILE_DATE_FORMAT.parseLocalDate(name.substring(0, 8));
				} catch (IllegalArgumentException ex) {
					continue;
				}
				int age = Days.daysBetween(date, today).getDays();
				if (purgeDelay >= 0 && age > purgeDelay) {
					if (!file.delete()) {
						System.out.println("Can't delete log file " +
								file.getAbsolutePath());
					}
				} else if (archiveDelay >= 0 && age > 0 && age >= archiveDelay &&
						name.endsWith(".log")) {
					archive(file, name.substring(0, 8));
				}
			}
		}
	}

	private void archive(File logFile, String baseName) {
		File zipFile = new File(dir, baseName + ".zip");
		File tempFile = new File(dir, baseName + ".zip.tmp");
		try {
			// the writer only writes today's file, but hold its lock to be sure
			synchronized (lock) {
				try (InputStream in = new FileInputStream(logFile);
						ZipOutputStream out = new ZipOutputStream(
						new FileOutputStream(tempFile))) {
					out.putNextEntry(new ZipEntry(logFile.getName()));
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
					out.closeEntry();
				}
				if (zipFile.exists() && !zipFile.delete())
					throw new IOException("Can't delete " + zipFile);
				if (!tempFile.renameTo(zipFile))
					throw new IOException("Can't rename " + tempFile);
				if (!logFile.delete())
					throw new IOException("Can't delete " + logFile);
			}
		} catch (IOException ex) {
			tempFile.delete();
			System.out.println("Can't archive log file " +
					logFile.getAbsolutePath() + ": " + ex.getMessage());
		}
	}
}
