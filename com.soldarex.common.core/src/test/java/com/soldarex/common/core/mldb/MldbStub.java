package com.soldarex.common.core.mldb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The mldb stand-in of stubs/ and the device file it reads, as the tests' surefire settings name them. */
public final class MldbStub {
	public static final File MLDB = new File(System.getProperty("mldb.stub"));
	private static final Path DEVICES = Path.of(System.getenv("MLDB_DEVICES_FILE"));

	private MldbStub() {
	}

	public static void writeDevices(String... lines) throws IOException {
		Files.write(DEVICES, String.join("\n", lines).concat("\n").getBytes());
	}

	/** Two connected devices with properties, one of them with a compat number, and one offline. */
	public static void writeDefaultDevices() throws IOException {
		writeDevices("device dev1 device", "prop dev1 ro.product.model ML One", "prop dev1 ro.build.id B100",
				"compat dev1 2032", "device dev2 device", "prop dev2 ro.product.model ML Two", "device dev3 offline");
	}
}
