/*
 * Tests HostFileSystemExplorer.open() in two ways. The first starts a private D-Bus session bus
 * and watches it with dbus-monitor, then checks that opening a file sends a ShowItems call to the
 * FileManager1 destination carrying the file's URI. The second sets os.name to Windows so that the
 * Windows launch path runs and fails, and checks that the failure comes back as a CoreException.
 * The first test needs dbus-daemon and dbus-monitor on PATH and DBUS_SESSION_BUS_ADDRESS set to a
 * unix:path= address.
 */
package com.soldarex.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostFileSystemExplorerTest {

	@Test
	void asksTheFileManagerOnTheSessionBusToShowTheFile(@TempDir Path dir) throws Exception {
		// a private session bus at the address the tests' settings give, watched by dbus-monitor
		String address = System.getenv("DBUS_SESSION_BUS_ADDRESS");
		// The address must start with unix:path=, because stripping that prefix is what yields the
		// socket file.
		Path socket = Path.of(address.substring("unix:path=".length()));
		// A socket file left over from an earlier run would end the wait below before the new
		// daemon is listening.
		Files.deleteIfExists(socket);
		Process bus = new ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=" + address).start();
		Process monitor = null;
		try {
			// Waits at most 100 × 50 ms, which is 5 seconds, for the daemon to create its socket,
			// and goes on even if it never appears.
			for (int i = 0; i < 100 && !Files.exists(socket); i++) {
				Thread.sleep(50);
			}
			// The match rule limits the output to the FileManager1 interface, and stderr is merged
			// in so that errors show up in the same stream.
			monitor = new ProcessBuilder("dbus-monitor", "--address", address,
					"interface='org.freedesktop.FileManager1'").redirectErrorStream(true).start();
			BufferedReader watched = new BufferedReader(new InputStreamReader(monitor.getInputStream()));
			// Gives dbus-monitor time to subscribe, since a call sent before that would never be
			// printed.
			Thread.sleep(500);

			Path file = Files.createFile(dir.resolve("error.log"));
			new HostFileSystemExplorer(file.toString()).open();

			String line;
			// Skips lines until the ShowItems method call, and stops at null when the monitor's
			// output ends.
			while ((line = watched.readLine()) != null && !line.contains("member=ShowItems")) {
			}
			assertTrue(line != null && line.contains("destination=org.freedesktop.FileManager1"), line);
			// dbus-monitor prints the call's array argument first and then each string in it, here
			// the single file URI.
			assertEquals("array [", watched.readLine().trim());
			assertEquals("string \"" + file.toFile().toURI() + "\"", watched.readLine().trim());
		} finally {
			if (monitor != null) {
				monitor.destroy();
			}
			// The bus is stopped and awaited for up to 5 seconds, so the next run can delete its
			// socket and start again.
			bus.destroy();
			bus.waitFor(5, TimeUnit.SECONDS);
		}
	}

	@Test
	void failsWhenTheFileManagerCannotBeLaunched() throws Exception {
		// the JDK reads os.name when it first starts a process, so one is started before it changes
		new ProcessBuilder("true").start().waitFor();
		// setProperty returns the previous value, which the finally block restores so that later
		// tests see the real OS.
		String os = System.setProperty("os.name", "Windows 10");
		try {
			// no explorer on this machine
			CoreException e = assertThrows(CoreException.class, () -> new HostFileSystemExplorer("x.log").open());
			assertEquals("Failed to launch file browser", e.getMessage());
		} finally {
			System.setProperty("os.name", os);
		}
	}
}
