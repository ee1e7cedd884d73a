/*
 * Tests OSGILogListenerComponent and OSGILogFilter in an Equinox framework, catching
 * java.util.logging records with a handler on the root logger. Log entries made before a logger
 * factory is bound are held back. Binding one emits a session header, in which any value after
 * -password is shown as omitted, and then the held entries followed by new ones. Each of these is
 * logged under the logger org.eclipse.osgi as "org.eclipse.osgi - message", with errors at SEVERE
 * and warnings at WARNING. The filter test loads OSGILogFilter in a separate class loader for each
 * level, because the level is read when the class loads.
 */
package com.soldarex.common.log.osgi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.eclipse.equinox.log.ExtendedLogReaderService;
import org.eclipse.equinox.log.LogFilter;
import org.eclipse.fx.core.internal.JUtilLoggerFactory;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.log.LogService;

class OSGILogListenerComponentTest {

	/**
	 * Records arrive on the framework's log threads while the test thread reads them, hence a
	 * copy-on-write list.
	 */
	private final List<LogRecord> records = new CopyOnWriteArrayList<>();

	@Test
	@SuppressWarnings("deprecation")
	void routesFrameworkLogEntriesToTheLoggerFactoryOnceBound(@TempDir Path storage) throws Exception {
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				records.add(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		Logger.getLogger("").addHandler(handler);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).findFirst().orElseThrow()
				.newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString()));
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			EnvironmentInfo info = context.getService(context.getServiceReference(EnvironmentInfo.class));
			// as the launcher hands them on
			((EquinoxConfiguration) info).setAllArgs(new String[] { "-data", "/ws", "-password", "secret" });
			LogService log = context.getService(context.getServiceReference(LogService.class));

			OSGILogListenerComponent component = new OSGILogListenerComponent();
			component.setLogReaderService(context.getService(context.getServiceReference(ExtendedLogReaderService.class)));
			component.setEnvironmentInfo(info);
			log.log(LogService.LOG_ERROR, "disk failed");
			log.log(LogService.LOG_WARNING, "disk low");
			log.log(LogService.LOG_INFO, "disk fine");
			// The pause lets the asynchronous log delivery happen, so the empty check below means
			// something.
			Thread.sleep(500);
			assertTrue(messages().isEmpty(), "cached until a logger factory is bound");

			component.setLoggerFactory(new JUtilLoggerFactory());
			log.log(LogService.LOG_ERROR, "disk gone");
			// Polls up to 100 × 50 ms, which is 5 seconds, for the last entry to come through.
			for (int i = 0; i < 100 && !messages().contains("org.eclipse.osgi - disk gone"); i++) {
				Thread.sleep(50);
			}

			List<String> messages = messages();
			assertTrue(messages.get(0).startsWith("Session "), messages.get(0));
			// The password value is replaced in the header only.
			assertTrue(messages.get(0).contains("Command-line arguments: -data /ws -password (omitted)"), messages.get(0));
			// The arguments held by EnvironmentInfo stay unchanged.
			assertEquals(List.of("-data", "/ws", "-password", "secret"), List.of(info.getCommandLineArgs()));
			// The LOG_INFO entry never shows up, while the error and warning entries held back
			// before binding come first, in order.
			assertEquals(List.of("org.eclipse.osgi - disk failed", "org.eclipse.osgi - disk low",
					"org.eclipse.osgi - disk gone"), messages.subList(1, messages.size()));
			// The header is logged under the listener's class name, and the entries under
			// org.eclipse.osgi.
			assertEquals(OSGILogListener.class.getName(), records.get(0).getLoggerName());
			assertEquals("org.eclipse.osgi", records.get(1).getLoggerName());
			assertEquals(List.of(Level.SEVERE, Level.WARNING), List.of(records.get(1).getLevel(), records.get(2).getLevel()));
		} finally {
			Logger.getLogger("").removeHandler(handler);
			framework.stop();
			framework.waitForStop(10000);
		}
	}

	/**
	 * Keeps the listener's records and those of logger names starting with org.eclipse.osgi but
	 * not org.eclipse.osgi., which drops the framework's own dotted sub-loggers.
	 */
	private List<String> messages() {
		return records.stream().filter(r -> r.getLoggerName() != null && !r.getLoggerName().startsWith("org.eclipse.osgi.")
				&& (r.getLoggerName().startsWith("org.eclipse.osgi") || r.getLoggerName().equals(OSGILogListener.class.getName())))
				.map(LogRecord::getMessage).collect(Collectors.toList());
	}

	/**
	 * The filter reads ml.logLevel.osgi once, when its class loads, so each level gets a loader of its
	 * own and the filter is called by reflection.
	 */
	private static Object filterAt(String level) throws Exception {
		// The property is set only while the class loads, and cleared in finally so it cannot
		// reach other loads or tests.
		System.setProperty("ml.logLevel.osgi", level);
		try {
			URL[] classPath = { location(OSGILogFilter.class), location(LogFilter.class) };
			// The parent is the platform loader, so the application loader cannot hand back the
			// copy of the filter class already loaded with its level fixed.
			ClassLoader loader = new URLClassLoader(classPath, ClassLoader.getPlatformClassLoader());
			return loader.loadClass(OSGILogFilter.class.getName()).getConstructor().newInstance();
		} finally {
			System.clearProperty("ml.logLevel.osgi");
		}
	}

	private static URL location(Class<?> type) throws Exception {
		return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toURL();
	}

	private static boolean loggable(Object filter, int level) throws Exception {
		// The class comes from another loader and cannot be used as OSGILogFilter directly, so
		// isLoggable is found by name.
		Method isLoggable = Arrays.stream(filter.getClass().getMethods()).filter(m -> m.getName().equals("isLoggable"))
				.findFirst().orElseThrow();
		// Called with a null bundle, the logger name "x" and the level.
		return (Boolean) isLoggable.invoke(filter, null, "x", level);
	}

	@Test
	void filtersByTheConfiguredLevel() throws Exception {
		// The level none rejects even errors.
		assertFalse(loggable(filterAt("none"), LogService.LOG_ERROR));
		Object error = filterAt("ERROR");
		// ERROR lets errors through but not warnings, and debug lets debug through; names are
		// matched whether in upper or lower case.
		assertTrue(loggable(error, LogService.LOG_ERROR));
		assertFalse(loggable(error, LogService.LOG_WARNING));
		assertTrue(loggable(filterAt("debug"), LogService.LOG_DEBUG));
		// An unknown level name rejects at least INFO.
		assertFalse(loggable(filterAt("no-such-level"), LogService.LOG_INFO));
	}
}
