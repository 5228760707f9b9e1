/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * base class of a log delegate that prints tagged messages. */
package eu.woolplatform.utils.log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * Base class of a log delegate. Subclasses print messages in
 * {@link #printTaggedMessage(int, String, String)}. Messages below the log level are dropped.
 * Messages can also be written to a {@link FileLogger}, and standard error output can be
 * captured into the log.
 */
public abstract class AbstractLogDelegate {
	private static final String STDERR_TAG = "System.err";

	private final Object lock = new Object();
	private int logLevel = Logger.VERBOSE;
	private FileLogger fileLogger = null;
	private PrintStream originalStdErr = null;
	private final ThreadLocal<Boolean> inLog = new ThreadLocal<>();

	/**
	 * Prints a message.
	 *
	 * @param priority the priority (as in android.util.Log)
	 * @param tag the tag
	 * @param message the message (can contain line breaks)
	 * @return the number of bytes written (or 0)
	 */
	public abstract int printTaggedMessage(int priority, String tag,
			String message);

	/**
	 * Sets the minimum priority of messages that are logged (as in android.util.Log).
	 */
	public void setLogLevel(int logLevel) {
		synchronized (lock) {
			this.logLevel = logLevel;
		}
	}

	public int getLogLevel() {
		synchronized (lock) {
			return logLevel;
		}
	}

	/**
	 * Sets a file logger that also receives all logged messages, or null.
	 */
	public void setFileLogger(FileLogger fileLogger) {
		synchronized (lock) {
			this.fileLogger = fileLogger;
		}
	}

	/**
	 * Sets whether output to System.err is captured and logged with priority WARN.
	 */
	public void setCaptureStdErr(boolean capture) {
		synchronized (lock) {
			if (capture && originalStdErr == null) {
				originalStdErr = System.err;
				System.setErr(new PrintStream(new StdErrOutputStream(), true));
			} else if (!capture && originalStdErr != null) {
				System.setErr(originalStdErr);
				originalStdErr = null;
			}
		}
	}

	/**
	 * Logs a message with an optional exception (can be null), if its priority is at least the
	 * log level.
	 */
	public void log(int priority, String tag, String message,
			Throwable exception) {
		FileLogger fileLogger;
		synchronized (lock) {
			if (priority < logLevel)
				return;
			fileLogger = this.fileLogger;
		}
		String fullMessage = getFullMessage(message, exception);
		// a delegate that prints to System.err while it is captured must not loop
		if (inLog.get() != null)
			return;
		inLog.set(Boolean.TRUE);
		try {
			printTaggedMessage(priority, tag, fullMessage);
			if (fileLogger != null)
				fileLogger.write(priority, tag, fullMessage);
		} finally {
			inLog.remove();
		}
	}

	static String getFullMessage(String message, Throwable exception) {
		if (exception == null)
			return message;
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		return message + "\n" + stackTrace.toString().trim();
	}

	static String priorityName(int priority) {
		switch (priority) {
		case Logger.VERBOSE:
			return "V";
		case Logger.DEBUG:
			return "D";
		case Logger.INFO:
			return "I";
		case Logger.WARN:
			return "W";
		case Logger.ERROR:
			return "E";
		case Logger.ASSERT:
			return "A";
		default:
			return Integer.toString(priority);
		}
	}

	/**
	 * Collects bytes written to System.err and logs them line by line.
	 */
	private class StdErrOutputStream extends OutputStream {
		private final ByteArrayOutputStream buffer =
				new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			String line = null;
			synchronized (buffer) {
				if (b == '\n') {
					line = new String(buffer.toByteArray(),
							StandardCharsets.UTF_8);
					buffer.reset();
				} else {
					buffer.write(b);
				}
			}
			if (line != null) {
				if (line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				log(Logger.WARN, STDERR_TAG, line, null);
			}
		}
	}
}
