/*
 * Tests UILogEntryAppender, which turns log4j events into entries of the UIErrorLogService while
 * also writing them to a file through its layout. The asserts show the mapping. DEBUG and INFO
 * become INFO, WARN becomes WARNING, and FATAL and ERROR become ERROR. A leading "logger name - "
 * prefix is dropped from the message, and the logger name becomes the source. The event's
 * throwable is kept, with each suppressed exception as an ERROR child. The entries accumulate in
 * the service until clearLogEntries empties them.
 */
package com.soldarex.common.log.ui.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.UILogEntry;
import com.soldarex.common.log.ui.UILogEntry.Severity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;
import org.eclipse.fx.core.ServiceUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UILogEntryAppenderTest {

	@Test
	void turnsLog4jEventsIntoErrorLogEntries(@TempDir Path folder) throws Exception {
		UIErrorLogService service = ServiceUtils.getService(UIErrorLogService.class).orElseThrow();
		UILogEntryAppender appender = new UILogEntryAppender();
		// The appender holds the same service instance that ServiceUtils finds, so entries it adds
		// show up in the list read below.
		assertSame(service, appender.uiErrorLogService);
		Path file = folder.resolve("workspace.log");
		appender.setFile(file.toString());
		appender.setLayout(new PatternLayout("%p %m%n"));
		// activateOptions applies the file and layout set above before any event is logged.
		appender.activateOptions();
		Logger logger = Logger.getLogger("com.example.bundle");
		logger.addAppender(appender);

		logger.debug("com.example.bundle - starting");
		logger.warn("disk low");
		Exception failure = new IllegalStateException("build failed");
		failure.addSuppressed(new RuntimeException("cleanup failed"));
		logger.fatal("com.example.bundle - build stopped", failure);
		// A message that is only the logger name, without " - ", is kept as it is.
		logger.info("com.example.bundle");
		// as a log4j socket server hands on an event of another process: its trace, not its throwable
		logger.callAppenders(new LoggingEvent(Logger.class.getName(), logger, 4, Level.ERROR, null, "main",
				new ThrowableInformation(new String[] { "java.io.IOException: remote" }), null, null, null));

		List<UILogEntry> entries = service.getLogEntries();
		assertEquals(List.of(Severity.INFO, Severity.WARNING, Severity.ERROR, Severity.INFO, Severity.ERROR),
				entries.stream().map(UILogEntry::getSeverity).toList());
		assertEquals(Arrays.asList("starting", "disk low", "build stopped", "com.example.bundle", null),
				entries.stream().map(UILogEntry::getMessage).toList());
		assertTrue(entries.get(4).getChildren().isEmpty());
		assertEquals("com.example.bundle", entries.get(0).getSource());
		assertTrue(entries.get(1).getChildren().isEmpty());
		UILogEntry error = entries.get(2);
		assertSame(failure, error.getThrowable());
		assertEquals("cleanup failed", error.getChildren().get(0).getMessage());
		assertEquals(Severity.ERROR, error.getChildren().get(0).getSeverity());
		// The layout writes "%p %m" lines, and the fatal event's stack trace follows its line, so
		// only the first four lines are checked.
		List<String> lines = Files.readAllLines(file);
		assertEquals(List.of("DEBUG com.example.bundle - starting", "WARN disk low", "FATAL com.example.bundle - build stopped",
				"java.lang.IllegalStateException: build failed"), lines.subList(0, 4));

		service.clearLogEntries();
		assertTrue(service.getLogEntries().isEmpty());
	}
}
