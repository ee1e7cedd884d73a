/*
 * Checks that LogUtils.getWorkspaceLogPath returns the file of a log4j FileAppender on the root
 * logger. Without one, it turns to the Eclipse workspace and throws IllegalStateException.
 */
package com.soldarex.common.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogUtilsTest {

	@Test
	void answersTheFileOfLog4jsFileAppenderElseTheWorkspaceLog(@TempDir Path dir) throws Exception {
		FileAppender appender = new FileAppender(new SimpleLayout(), dir.resolve("ide.log").toString());
		// The appender goes on the root logger, where the lookup finds it.
		Logger.getRootLogger().addAppender(appender);
		try {
			assertEquals(dir.resolve("ide.log").toString(), LogUtils.getWorkspaceLogPath());
		} finally {
			// Removing and closing the appender makes the fallback below run with no file appender
			// present, and releases the file before the temp folder is deleted.
			Logger.getRootLogger().removeAppender(appender);
			appender.close();
		}
		// without one it asks the workspace, which only a running Eclipse workspace has
		assertThrows(IllegalStateException.class, LogUtils::getWorkspaceLogPath);
	}
}
