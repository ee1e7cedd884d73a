/*
 * Tests the direct server protocol of MldbServerCommand and MldbServerConnection: version, feature
 * list, device list, kill, and a FAIL reply to an unknown service. It also tests
 * MldbDeviceListTracker, which hands each new device list to a callback. After the server is
 * killed the tracker reports an empty list, starts the server again and reports the current list.
 * After cancel it stops doing this. Every test ends by killing the server.
 */
package com.soldarex.common.core.mldb.server;

import static com.soldarex.common.core.mldb.MldbStub.MLDB;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldarex.common.core.mldb.DeviceInfo;
import com.soldarex.common.core.mldb.MldbDeviceListTracker;
import com.soldarex.common.core.mldb.MldbStub;
import com.soldarex.common.core.mldb.commands.KillServerCommand;
import com.soldarex.common.core.mldb.commands.StartServerCommand;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MldbServerTest {

	/**
	 * These three match the device lines MldbStub writes by default.
	 */
	private static final DeviceInfo DEV1 = new DeviceInfo("dev1", "device");
	private static final DeviceInfo DEV2 = new DeviceInfo("dev2", "device");
	private static final DeviceInfo DEV3 = new DeviceInfo("dev3", "offline");

	@AfterEach
	void stopServer() throws CoreException {
		KillServerCommand.killServer(MLDB);
	}

	@Test
	void answersVersionFeaturesDevicesAndKill() throws Exception {
		MldbStub.writeDefaultDevices();
		StartServerCommand.startServer(MLDB);
		// 0x29 is the same 41 that MldbCommandsTest expects from the version query.
		assertEquals(0x29, MldbServerCommand.getMldbServerVersion());
		assertTrue(MldbServerCommand.getMldbServerFeatures().contains("track-devices"));
		assertArrayEquals(new DeviceInfo[] { DEV1, DEV2, DEV3 }, MldbServerCommand.getMldbServerDevices());
		MldbServerCommand.killMldbServer();
		CoreException gone = assertThrows(CoreException.class, MldbServerCommand::getMldbServerVersion);
		// Once the server is gone, the query fails at the connect step with this message.
		assertEquals("Failed to connect to mldb server", gone.getMessage());
	}

	@Test
	void reportsAFailReply() throws Exception {
		// No device file is written, because this test only needs the server to answer.
		StartServerCommand.startServer(MLDB);
		try (MldbServerConnection connection = new MldbServerConnection()) {
			// The server answers an unknown service with FAIL, which connect turns into a
			// CoreException; try-with-resources then closes the connection.
			CoreException e = assertThrows(CoreException.class, () -> connection.connect("host:no-such-service"));
			assertEquals("Received FAIL response from server", e.getMessage());
		}
	}

	@Test
	void tracksTheDeviceListAndRestartsTheServer() throws Exception {
		MldbStub.writeDevices("device dev1 device", "device dev2 device");
		BlockingQueue<DeviceInfo[]> lists = new LinkedBlockingQueue<>();
		MldbDeviceListTracker tracker = new MldbDeviceListTracker(MLDB, lists::add);
		try {
			// The tracker first reports the list as it stands, then one list per change to the
			// device file.
			assertArrayEquals(new DeviceInfo[] { DEV1, DEV2 }, next(lists));
			MldbStub.writeDevices("device dev1 device", "device dev2 device", "device dev3 offline");
			assertArrayEquals(new DeviceInfo[] { DEV1, DEV2, DEV3 }, next(lists));
			MldbStub.writeDevices("device dev1 device", "device dev3 offline");
			assertArrayEquals(new DeviceInfo[] { DEV1, DEV3 }, next(lists));

			MldbServerCommand.killMldbServer();
			// Killing the server makes the tracker report an empty list before it restarts the
			// server.
			assertArrayEquals(new DeviceInfo[0], next(lists));
			// the tracker starts the server again and goes on
			assertArrayEquals(new DeviceInfo[] { DEV1, DEV3 }, next(lists));
		} finally {
			// Cancel runs in finally, so the tracker stops even when an assert fails.
			tracker.cancel();
		}
		// The pause lets the cancel take effect. Then the server is killed and the test waits 2
		// seconds: a tracker still running would restart the server or report a list, which the
		// two asserts below rule out.
		Thread.sleep(500);
		MldbServerCommand.killMldbServer();
		Thread.sleep(2000);
		assertThrows(CoreException.class, MldbServerCommand::getMldbServerVersion);
		assertEquals(0, lists.size());
	}

	private static DeviceInfo[] next(BlockingQueue<DeviceInfo[]> lists) throws InterruptedException {
		// Waits at most 20 seconds for a list, and fails with a message rather than returning
		// null.
		DeviceInfo[] list = lists.poll(20, TimeUnit.SECONDS);
		assertNotNull(list, "no device list in time");
		return list;
	}
}
