package com.soldarex.common.log.ui.log4j;

import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.UILogEntry;
import com.soldarex.common.log.ui.impl.UILogEntryImpl;

import java.util.Optional;

import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.eclipse.fx.core.ServiceUtils;
import org.eclipse.fx.core.log.Logger;
import org.eclipse.fx.core.log.LoggerCreator;

/**
 * Log4j appender that turns log messages into {@link UILogEntry} instances.
 * These are then passed to the {@link UIErrorLogService}.
 */
public class UILogEntryAppender extends RollingFileAppender {

	UIErrorLogService uiErrorLogService;
	/**
	 * Field initializers run before the constructor body, so this logger is ready for the error
	 * below.
	 */
	Logger logger = LoggerCreator.createLogger(UILogEntryAppender.class);

	/**
	 * Default constructor
	 */
	public UILogEntryAppender() {
		final Optional<UIErrorLogService> s = ServiceUtils.getService(UIErrorLogService.class);
		if (!s.isPresent()) {
			logger.error("No service of type UIErrorLogService could be found.");
		}
		// Stays null when no service exists, and append then drops every event.
		this.uiErrorLogService = s.orElse(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.log4j.WriterAppender#append(org.apache.log4j.spi.
	 * LoggingEvent)
	 */
	@Override
	public void append(final LoggingEvent event) {
		// written to the rolling file as well
		super.append(event);
		// check if there is a service for the log
		if (uiErrorLogService != null) {
			uiErrorLogService.addLogEntry(getUILogEntry(event));
		}
	}

	/**
	 * Generates an instance of {@link UILogEntry} based on the given
	 * {@link LoggingEvent}
	 * 
	 * @param event
	 *            the received log4j event
	 * @return a new UILogEntry
	 */
	private UILogEntry getUILogEntry(final LoggingEvent event) {
		// get the actual message
		String message = event.getRenderedMessage();
		// Strips a leading "<logger name> - " prefix from the message. For example, logger "app"
		// and message "app - failed" give startIndex 3 + 3 = 6, leaving "failed".
		if (message != null && message.startsWith(event.getLoggerName() + " - ")) {
			int startIndex = event.getLoggerName().length() + " - ".length();
			message = message.substring(startIndex);
		}
		// generate logentry
		if (event.getThrowableInformation() != null) {
			return new UILogEntryImpl(
					UILogEntryAppender.getSeverity(event.getLevel()), event.getTimeStamp(), message,
					event.getLoggerName(), event.getThrowableInformation().getThrowable());
		} else {
			return new UILogEntryImpl(
					UILogEntryAppender.getSeverity(event.getLevel()), event.getTimeStamp(), message,
					event.getLoggerName());
		}
	}

	/**
	 * Generates a {@link UILogEntry.Severity} based on the given level
	 * 
	 * @param level
	 *            an org.apache.log4j.Level
	 * @return a UILogEntry.Severity
	 */
	private static UILogEntry.Severity getSeverity(final Level level) {
		// Levels are compared by identity, so any other Level instance falls through to INFO
		// below.
		if (level == Level.INFO || level == Level.ALL || level == Level.TRACE || level == Level.DEBUG
				|| level == Level.OFF) {
			return UILogEntry.Severity.INFO;
		}
		if (level == Level.WARN) {
			return UILogEntry.Severity.WARNING;
		}
		if (level == Level.ERROR || level == Level.FATAL) {
			return UILogEntry.Severity.ERROR;
		}
		return UILogEntry.Severity.INFO;
	}

}
