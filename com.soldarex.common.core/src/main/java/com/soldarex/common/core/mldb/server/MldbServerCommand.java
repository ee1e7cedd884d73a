/*
 * Issues one-shot requests to a local mldb server. Each helper opens a fresh MldbServerConnection,
 * sends a service name, reads one reply and closes the connection when the try-with-resources
 * block ends. Replies are read either as one length-prefixed string or, for the kill request,
 * drained to end of stream and discarded.
 */
package com.soldarex.common.core.mldb.server;

import com.soldarex.common.core.StatusHelpers;
import com.soldarex.common.core.mldb.DeviceInfo;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;

/** Utility methods to perform the various mldb server commands. */
public class MldbServerCommand {
    private MldbServerCommand() {}

    /**
     * Used for services whose reply is four hex digits of length followed by that many bytes.
     */
    private static String runMldbServerCommandHex4(String service) throws CoreException {
        try (MldbServerConnection con = new MldbServerConnection()) {
            con.connect(service);
            return con.readHex4String();
        }
    }

    /**
     * Reads until the server closes the stream, so it suits replies with no length prefix.
     */
    private static String runMldbServerCommand(String service) throws CoreException {
        try (MldbServerConnection con = new MldbServerConnection()) {
            con.connect(service);
            return con.readAsString();
        }
    }

    public static String getMldbServerFeatures() throws CoreException {
        return runMldbServerCommandHex4("host:features");
    }

    public static int getMldbServerVersion() throws CoreException {
        String version = runMldbServerCommandHex4("host:version");
        // The version is expected as a hex number.
        try {
            // A reply of "0029" yields 41, and any non-hex text is wrapped in a CoreException.
            return Integer.parseInt(version, 16);
        } catch (NumberFormatException ne) {
            IStatus status = StatusHelpers.
                    createErrorStatus("Unexpected reposonse from version command: " + version, ne);
            throw new CoreException(status);
        }
    }

    public static DeviceInfo[] getMldbServerDevices() throws CoreException {
        String deviceListStr = runMldbServerCommandHex4("host:devices");
        return DeviceInfo.parseDeviceList(deviceListStr);
    }

    public static void killMldbServer() throws CoreException {
        runMldbServerCommand("host:kill");  // Ignore response.
    }

    public interface IUpdateDeviceList {
        void newState(DeviceInfo[] devices);
    }

}
