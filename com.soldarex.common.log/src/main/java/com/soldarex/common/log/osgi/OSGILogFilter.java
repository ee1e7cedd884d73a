/*
 * Filters OSGi log entries against one level, read from system property ml.logLevel.osgi once at
 * class load. An entry passes when its numeric level is at or below the configured one.
 */
package com.soldarex.common.log.osgi;

import org.eclipse.equinox.log.LogFilter;
import org.osgi.framework.Bundle;

/**
 * <p>
 * Filter the OSGI log messages based on a configurable log-level
 * </p>
 * <p>
 * Use system property {@code ml.logLevel.osgi}
 * </p>
 * 
 */
public class OSGILogFilter implements LogFilter {

	private static final String OSGI_LOG_LEVEL_PROPERTY_KEY = "ml.logLevel.osgi";

	private static enum OSGiLogLevel {
		/**
		 * Numbers 1 to 4 match the OSGi LogService error to debug levels. With NONE at -1, no
		 * standard level passes.
		 */
		ERROR("error", 1), WARNING("warning", 2), INFO("info", 3), DEBUG("debug", 4), NONE("none", -1);

		private String name;
		private int logLevel;
		private static final OSGiLogLevel DEFAULT = WARNING;

		private OSGiLogLevel(final String name, final int logLevel) {
			this.name = name;
			this.logLevel = logLevel;
		}

		public boolean matches(final String name) {
			return this.name.equalsIgnoreCase(name);
		}

		public boolean isLoggable(final int logLevel) {
			// For example, under WARNING (2), INFO (3) is rejected while ERROR (1) passes.
			if (logLevel <= this.logLevel) {
				return true;
			}
			return false;
		}

		public static OSGiLogLevel parse(final String levelName) {
			for (final OSGiLogLevel level : values()) {
				if (level.matches(levelName)) {
					return level;
				}
			}
			// A missing or unknown name yields WARNING.
			return DEFAULT;
		}

	}

	private static final String OSGI_LOG_LEVEL_PROPERTY = System.getProperty(OSGI_LOG_LEVEL_PROPERTY_KEY);

	private static final OSGiLogLevel OSGI_LOG_LEVEL = OSGiLogLevel.parse(OSGI_LOG_LEVEL_PROPERTY);

	@Override
	public boolean isLoggable(final Bundle bundle, final String loggerName, final int logLevel) {
		return OSGI_LOG_LEVEL.isLoggable(logLevel);
	}

}
