package com.soldarex.common.log.osgi;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerFactory;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogService;

/**
 * Listener that routes the OSGI logger to JavaFX logger.
 * <p>
 * In case the JavaFX logging framework is not yet initialized then the log entries are cached. When a JavaFX
 * {@link LoggerFactory} is activated the cached log entries are flushed.
 * </p>
 * <p>
 * Beside common log entries a listener for the environment info object is provided to push the info at the start of the
 * log.
 * </p>
 * 
 */
final class OSGILogListener implements LogListener {
	private final AtomicReference<Logger> generalLogger = new AtomicReference<>();
	private final AtomicReference<LoggerFactory> loggerFactory = new AtomicReference<>();
	private List<CachedLogEntry> cachedEntries = new ArrayList<>();

	private static String NL = System.getProperty("line.separator");

	void initLoggerFactory(final LoggerFactory loggerFactory) {

		// Flushing and publishing the factory happen under the same lock that logged() uses to
		// recheck. Without the lock, an entry could be cached after the flush but before the set
		// and never be written.
		synchronized (cachedEntries) {

			final Logger generalLogger = loggerFactory.createLogger(OSGILogListener.class.getName());

			// Entries without a bundle go to the general logger; the others get a logger named
			// after their bundle.
			cachedEntries.forEach(cachedEntry -> {
				final Logger logger = cachedEntry.bundleName == null ? generalLogger
						: loggerFactory.createLogger(cachedEntry.bundleName);
				logger.log(cachedEntry.level, cachedEntry.message, cachedEntry.exception);

			});

			cachedEntries.clear();

			// Set only after the cache is empty, so the lock-free path in logged() never runs
			// while older entries are still waiting.
			this.loggerFactory.set(loggerFactory);
			this.generalLogger.set(generalLogger);
		}
	}

	void initEnvironmentInfo(final EnvironmentInfo info) {
		final String message = getSessionStartMessage(info);

		if (generalLogger.get() == null || loggerFactory.get() == null) {
			synchronized (cachedEntries) {
				// Rechecked under the lock, as in logged(), so a factory bound meanwhile writes the
				// header at once instead of leaving it in the flushed cache.
				if (generalLogger.get() == null || loggerFactory.get() == null) {
					// Inserted at index 0 so the session header comes before entries cached earlier.
					cachedEntries.add(0, new CachedLogEntry(null, Logger.Level.INFO, message, null));
				} else {
					getLogger(null).info(message);
				}
			}
		} else {
			getLogger(null).info(message);
		}
	}

	/**
	 * Builds the session header with start time, build id, Java and platform info and arguments.
	 */
	private static String getSessionStartMessage(final EnvironmentInfo info) {

		final String start = info.getProperty("eclipse.startTime");
		// Stays at the current time when eclipse.startTime is missing or not a number of epoch
		// milliseconds.
		Instant instant = Instant.now(); // use now in case we are unable to parse base start date from environment
		if (start != null) {
			try {
				instant = Instant.ofEpochMilli(Long.parseLong(start));
			} catch (final NumberFormatException e) {
			}
		}

		final StringBuilder logMessage = new StringBuilder(650);
		logMessage.append("Session ");
		final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		logMessage.append(formatter.format(LocalDateTime.ofInstant(instant, ZoneId.systemDefault())));
		logMessage.append(' ');
		// Pads the first line to 78 characters.
		while (logMessage.length() < 78) {
			logMessage.append(' ');
		}
		logMessage.append(NL);

		appendProperty(logMessage, info, "eclipse.buildId", "unknown");
		logMessage.append(NL);
		if (System.getProperty("java.fullversion") == null) {
			appendProperty(logMessage, info, "java.version", null);
			logMessage.append(NL);
			appendProperty(logMessage, info, "java.vendor", null);
			logMessage.append(NL);
		} else {
			appendProperty(logMessage, info, "java.fullversion", null);
			logMessage.append(NL);
		}
		logMessage.append("BootLoader constants: OS=");
		logMessage.append(info.getOS());
		logMessage.append(", ARCH=");
		logMessage.append(info.getOSArch());
		logMessage.append(", WS=");
		logMessage.append(info.getWS());
		logMessage.append(", NL=");
		logMessage.append(info.getNL());
		logMessage.append(NL);
		appendArguments(logMessage, "Framework arguments: ", info.getNonFrameworkArgs());
		appendArguments(logMessage, "Command-line arguments: ", info.getCommandLineArgs());
		return logMessage.toString();
	}

	private static void appendArguments(final StringBuilder logMessage, final String header, final String[] arguments) {
		if (arguments == null || arguments.length == 0) {
			return;
		}
		// Masks the value that follows "-password" in a copy, so the passed array keeps it.
		final String[] shown = arguments.clone();
		for (int i = 0; i < shown.length; i++) {
			if (i > 0 && "-password".equals(shown[i - 1])) {
				shown[i] = "(omitted)";
			}
		}
		logMessage.append(header);
		logMessage.append(Stream.of(shown).collect(Collectors.joining(" ")));
		logMessage.append(NL);
	}

	private static void appendProperty(final StringBuilder logMessage, final EnvironmentInfo info, final String key,
			final String defaultValue) {
		logMessage.append(key);
		logMessage.append('=');
		logMessage.append(Objects.toString(info.getProperty(key), defaultValue));
	}

	/**
	 * A non-null bundleName requires the factory to be set; callers reach this only after both
	 * references are set.
	 */
	private Logger getLogger(final String bundleName) {
		return bundleName == null ? generalLogger.get() : loggerFactory.get().createLogger(bundleName);
	}

	@Override
	public void logged(final LogEntry entry) {
		// The unlocked check is a fast path. The second check under the lock catches
		// initLoggerFactory finishing in between, so the entry is written directly instead of
		// being cached forever.
		if (generalLogger.get() == null || loggerFactory.get() == null) {
			synchronized (cachedEntries) {
				if (generalLogger.get() == null || loggerFactory.get() == null) {
					final CachedLogEntry cachedLogEntry = new CachedLogEntry(toBundleName(entry), toLevel(entry.getLevel()),
							toMessage(entry), entry.getException());
					cachedEntries.add(cachedLogEntry);
				} else {
					getLogger(toBundleName(entry)).log(toLevel(entry.getLevel()), toMessage(entry), entry.getException());
				}
			}
		} else {
			getLogger(toBundleName(entry)).log(toLevel(entry.getLevel()), toMessage(entry), entry.getException());
		}

	}

	private static String toBundleName(final LogEntry entry) {
		return entry.getBundle() == null ? null : entry.getBundle().getSymbolicName();
	}

	private static String toMessage(final LogEntry entry) {
		final StringBuilder b = new StringBuilder();
		final String bundleName = toBundleName(entry);
		if (bundleName != null) {
			b.append(bundleName + " - ");
		}
		b.append(entry.getMessage());

		if (entry.getServiceReference() != null) {
			b.append(" - " + entry.getServiceReference());
		}
		return b.toString();
	}

	private static Logger.Level toLevel(final int level) {
		switch (level) {
		case LogService.LOG_DEBUG:
			return Logger.Level.DEBUG;

		case LogService.LOG_ERROR:
			return Logger.Level.ERROR;

		case LogService.LOG_INFO:
			return Logger.Level.INFO;

		case LogService.LOG_WARNING:
			return Logger.Level.WARNING;

		// Unknown OSGi levels are logged as INFO.
		default:
			return Logger.Level.INFO;
		}
	}

	/**
	 * Holds an entry until a logger factory arrives; a null bundleName means the general logger.
	 */
	static class CachedLogEntry {

		final Logger.Level level;
		final String bundleName;
		final String message;
		final Throwable exception;

		public CachedLogEntry(final String bundleName, final Logger.Level level, final String message,
				final Throwable exception) {
			this.bundleName = bundleName;
			this.level = level;
			this.message = message;
			this.exception = exception;
		}

	}

}
