/* Replacement for the outside library eu.woolplatform.utils (not served by any registry):
 * SLF4J logger factory whose loggers write to the static Logger. */
package eu.woolplatform.utils.log;

import org.slf4j.ILoggerFactory;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SLF4J logger factory. The loggers format "{}" placeholders and forward messages to
 * {@link Logger} with the logger name as tag.
 */
public class Slf4jLoggerFactory implements ILoggerFactory {
	private final Map<String,org.slf4j.Logger> loggers = new LinkedHashMap<>();

	public Slf4jLoggerFactory() {
	}

	@Override
	public org.slf4j.Logger getLogger(String name) {
		synchronized (loggers) {
			org.slf4j.Logger logger = loggers.get(name);
			if (logger == null) {
				logger = new Slf4jLogger(name);
				loggers.put(name, logger);
			}
			return logger;
		}
	}

	private static class Slf4jLogger extends LegacyAbstractLogger {
		private static final long serialVersionUID = 1L;

		private Slf4jLogger(String name) {
			this.name = name;
		}

		@Override
		public boolean isTraceEnabled() {
			return Logger.isLoggable(Logger.VERBOSE);
		}

		@Override
		public boolean isDebugEnabled() {
			return Logger.isLoggable(Logger.DEBUG);
		}

		@Override
		public boolean isInfoEnabled() {
			return Logger.isLoggable(Logger.INFO);
		}

		@Override
		public boolean isWarnEnabled() {
			return Logger.isLoggable(Logger.WARN);
		}

		@Override
		public boolean isErrorEnabled() {
			return Logger.isLoggable(Logger.ERROR);
		}

		@Override
		protected String getFullyQualifiedCallerName() {
			return null;
		}

		@Override
		protected void handleNormalizedLoggingCall(Level level, Marker marker,
				String messagePattern, Object[] arguments, Throwable throwable) {
			String message = arguments == null || arguments.length == 0 ?
					messagePattern :
					MessageFormatter.basicArrayFormat(messagePattern, arguments);
			Logger.log(toPriority(level), name, message, throwable);
		}

		private static int toPriority(Level level) {
			switch (level) {
			case TRACE:
				return Logger.VERBOSE;
			case DEBUG:
				return Logger.DEBUG;
			case INFO:
				return Logger.INFO;
			case WARN:
				return Logger.WARN;
			default:
				return Logger.ERROR;
			}
		}
	}
}
