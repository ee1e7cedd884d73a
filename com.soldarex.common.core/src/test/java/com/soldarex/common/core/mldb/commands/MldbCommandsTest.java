/*
 * Runs each mldb command class against the mldb at MldbStub.MLDB and the device file MldbStub
 * writes. Before each test the default devices are rewritten and the server is started, because
 * several tests kill it or change state. After all tests the server is killed. The tests cover the
 * device list, properties, forwarding, server start and stop, compat versions and disconnected
 * devices. They also check that mldb's stderr reaches the thrown error and that a run past its
 * timeout is killed.
 */
package com.soldarex.common.core.mldb.commands;

import static com.soldarex.common.core.mldb.MldbStub.MLDB;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.common.core.mldb.DeviceInfo;
import com.soldarex.common.core.mldb.MldbStub;
import com.soldarex.common.core.mldb.server.MldbServerCommand;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MldbCommandsTest {

	/**
	 * Restarting here covers tests that end with the server stopped.
	 */
	@BeforeEach
	void devicesAndServer() throws Exception {
		MldbStub.writeDefaultDevices();
		StartServerCommand.startServer(MLDB);
	}

	@AfterAll
	static void stopServer() throws CoreException {
		KillServerCommand.killServer(MLDB);
	}

	@Test
	void listsDevicesWithTheirStates() throws CoreException {
		// Devices come back in the order their lines appear in the device file.
		assertArrayEquals(new DeviceInfo[] { new DeviceInfo("dev1", "device"), new DeviceInfo("dev2", "device"),
				new DeviceInfo("dev3", "offline") }, DeviceListCommand.getDeviceList(MLDB));
	}

	@Test
	void readsPropertiesOfTheChosenDevice() throws CoreException {
		assertEquals("ML Two", GetpropCommand.getprop(MLDB, "dev2", "ro.product.model"));
		// An unknown property yields an empty string, not an exception.
		assertEquals("", GetpropCommand.getprop(MLDB, "dev2", "ro.no.such"));
		// Only dev1's two prop lines appear, not dev2's.
		assertEquals(Map.of("ro.product.model", "ML One", "ro.build.id", "B100"), GetpropCommand.getpropAll(MLDB, "dev1"));
	}

	@Test
	void forwardsForPresentDevicesOnly() throws CoreException {
		ForwardCommand.forward(MLDB, "dev1", 5000, 6000);
		CoreException e = assertThrows(CoreException.class, () -> ForwardCommand.forward(MLDB, "nosuch", 5000, 6000));
		assertEquals("Device nosuch disconnected", e.getMessage());
	}

	@Test
	void startsAndStopsTheServer() throws CoreException {
		KillServerCommand.killServer(MLDB);
		// After kill-server, querying the version fails with a CoreException.
		assertThrows(CoreException.class, MldbServerCommand::getMldbServerVersion);
		// the stand-in announces the start in "*" lines, which the command passes over
		StartServerCommand.startServer(MLDB);
		// 41 is the version the running server reports.
		assertEquals(41, MldbServerCommand.getMldbServerVersion());
		KillServerCommand.killServer(MLDB);
		assertThrows(CoreException.class, MldbServerCommand::getMldbServerVersion);
	}

	@Test
	void answersTheDaemonCompatVersionOrNotAvailable() throws CoreException {
		assertEquals(2032, CompatVersionCommand.getDaemonCompatVersion(MLDB, "dev1"));
		// dev2 has no compat line, so the command returns the MLDB_COMPAT_VERSION_NA constant.
		assertEquals(CompatVersionCommand.MLDB_COMPAT_VERSION_NA, CompatVersionCommand.getDaemonCompatVersion(MLDB, "dev2"));
	}

	@Test
	void reportsOfflineAndMissingDevicesAsDisconnected() {
		// An offline device and an unknown one raise the same kind of message.
		CoreException offline = assertThrows(CoreException.class, () -> GetpropCommand.getpropAll(MLDB, "dev3"));
		assertEquals("Device dev3 disconnected", offline.getMessage());
		CoreException missing = assertThrows(CoreException.class, () -> GetpropCommand.getpropAll(MLDB, "dev9"));
		assertEquals("Device dev9 disconnected", missing.getMessage());
	}

	@Test
	void passesMldbStderrToTheError() {
		// A local subclass is what lets the test call runMldb with its own output reader.
		class FailingReadCommand extends MldbCommand {
			void start() throws CoreException {
				runMldb(MLDB, "dev1", new NullProgressMonitor(), (proc, monitor, stdout, stderr) -> {
					// The reader waits for mldb to exit so that all its stderr is written before
					// the IOException is thrown.
					proc.onExit().join();
					throw new IOException("unreadable output");
				}, "forward", "tcp:nonsense");
			}
		}
		CoreException e = assertThrows(CoreException.class, new FailingReadCommand()::start);
		assertEquals("Failed to read in data from mldb", e.getMessage());
		// The stderr text travels as the message of the status's exception, prefixed with "mldb
		// stderr: ".
		assertTrue(e.getStatus().getException().getMessage().startsWith("mldb stderr: error: usage: forward"));
	}

	@Test
	void killsMldbPastItsTimeout() throws Exception {
		// The server is killed first to free its port for the socket below.
		KillServerCommand.killServer(MLDB);
		// a server that takes connections and never answers keeps start-server waiting
		try (ServerSocket stuck = new ServerSocket(Integer.parseInt(System.getenv("MLDB_SERVER_PORT")), 50,
				InetAddress.getLoopbackAddress())) {
			StartServerCommand.MldbStartServerCommand cmd = new StartServerCommand.MldbStartServerCommand();
			// 500 ms shows up in the message as "0.5 sec".
			cmd.setTimeout(Duration.ofMillis(500));
			CoreException e = assertThrows(CoreException.class, () -> cmd.start(MLDB));
			assertEquals("mldb stopped due to timeout of 0.5 sec", e.getMessage());
		}
	}
}
