/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * static log facade that forwards messages to a log delegate. */
package eu.woolplatform.utils.log;

/**
 * Static log facade. Messages are forwarded to the log delegate set with
 * {@link #setLogDelegate(AbstractLogDelegate)}. Without a delegate, messages are written to
 * standard output. Priorities are those of android.util.Log: VERBOSE (2) to ASSERT (7).
 */
public class Logger {
	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;

	private static final Object LOCK = new Object();
	private static AbstractLogDelegate logDelegate = null;

	public static void setLogDelegate(AbstractLogDelegate delegate) {
		synchronized (LOCK) {
			logDelegate = delegate;
		}
	}

	public static AbstractLogDelegate getLogDelegate() {
		synchronized (LOCK) {
			return logDelegate;
		}
	}

	/**
	 * Returns whether messages with the specified priority are logged.
	 */
	public static boolean isLoggable(int priority) {
		AbstractLogDelegate delegate = getLogDelegate();
		return delegate == null || priority >= delegate.getLogLevel();
	}

	/**
	 * Logs a message with an optional exception (can be null).
	 */
	public static void log(int priority, String tag, String message,
			Throwable exception) {
		AbstractLogDelegate delegate = getLogDelegate();
		if (delegate != null) {
			delegate.log(priority, tag, message, exception);
			return;
		}
		System.out.println(AbstractLogDelegate.priorityName(priority) + "/" +
				tag + ": " + AbstractLogDelegate.getFullMessage(message,
				exception));
	}
}
