package com.soldarex.common.log.ui.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.common.log.ui.UIErrorLogService;
import com.soldarex.common.log.ui.UILogEntry;
import com.soldarex.common.log.ui.UILogEntry.Severity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.eclipse.fx.core.ServiceUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UILogEntryAppenderTest {

	@Test
	void turnsLog4jEventsIntoErrorLogEntries(@TempDir Path folder) throws Exception {
		UIErrorLogService service = ServiceUtils.getService(UIErrorLogService.class).orElseThrow();
		UILogEntryAppender appender = new UILogEntryAppender();
		assertSame(service, appender.uiErrorLogService);
		Path file = folder.resolve("workspace.log");
		appender.setFile(file.toString());
		appender.setLayout(new PatternLayout("%p %m%n"));
		appender.activateOptions();
		Logger logger = Logger.getLogger("com.example.bundle");
		logger.addAppender(appender);

		logger.debug("com.example.bundle - starting");
		logger.warn("disk low");
		Exception failure = new IllegalStateException("build failed");
		failure.addSuppressed(new RuntimeException("cleanup failed"));
		logger.fatal("com.example.bundle - build stopped", failure);

		List<UILogEntry> entries = service.getLogEntries();
		assertEquals(List.of(Severity.INFO, Severity.WARNING, Severity.ERROR),
				entries.stream().map(UILogEntry::getSeverity).toList());
		assertEquals(List.of("starting", "disk low", "build stopped"), entries.stream().map(UILogEntry::getMessage).toList());
		assertEquals("com.example.bundle", entries.get(0).getSource());
		assertTrue(entries.get(1).getChildren().isEmpty());
		UILogEntry error = entries.get(2);
		assertSame(failure, error.getThrowable());
		assertEquals("cleanup failed", error.getChildren().get(0).getMessage());
		assertEquals(Severity.ERROR, error.getChildren().get(0).getSeverity());
		List<String> lines = Files.readAllLines(file);
		assertEquals(List.of("DEBUG com.example.bundle - starting", "WARN disk low", "FATAL com.example.bundle - build stopped",
				"java.lang.IllegalStateException: build failed"), lines.subList(0, 4));

		service.clearLogEntries();
		assertTrue(service.getLogEntries().isEmpty());
	}
}
