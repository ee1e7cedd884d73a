/*
 * Finds the path of the workspace log file. It first uses the file of the first log4j FileAppender
 * on the root logger. Failing that, it falls back to .metadata/.log under the workspace root. The
 * result is null when neither is available.
 */
package com.soldarex.common.log;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;

public class LogUtils {
	public static String getWorkspaceLogPath() {
		String logFile = findLog4jFile();
		// A FileAppender whose file is null also falls through to the workspace fallback.
		if (logFile != null)
			return logFile;
		// In case not able to find log4j FileAppender, fallback to eclipse style
		IPath location = ResourcesPlugin.getWorkspace().getRoot().getLocation();
		if (location != null) {
			logFile = location.append(".metadata").append(".log").toOSString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return logFile;
	}

	private static String findLog4jFile() {
		for (@SuppressWarnings("unchecked")
		Enumeration<Appender> e = Logger.getRootLogger().getAllAppenders(); e.hasMoreElements();) {
			Appender app = e.nextElement();
			if (app instanceof FileAppender) {
				return ((FileAppender) app).getFile();
			}
		}
		return null;
	}

}
