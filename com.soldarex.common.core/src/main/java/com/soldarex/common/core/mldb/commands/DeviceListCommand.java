package com.soldarex.common.core.mldb.commands;

import com.soldarex.common.core.mldb.DeviceInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class DeviceListCommand {
    private DeviceListCommand() { }

    /**
     * Holds the parsed result of "mldb devices"; deviceList stays null until handleOutput has run.
     */
    static class MldbDevicesCommand extends MldbCommand {
        private DeviceInfo[] deviceList;

        void handleOutput(BufferedReader stdout) throws IOException {
            deviceList =  DeviceInfo.parseDeviceList(stdout);
        }

        void start(File mldbpath) throws CoreException {
            // NoDevice is empty, so no "-s" argument binds the query to one device.
            runMldb(mldbpath, NoDevice, new NullProgressMonitor(), (proc, monitor, stdout, stderr) -> handleOutput(stdout),
                    "devices");
        }
    }

    /**
     * Runs mldb devices to get the list of currently connected devices.
     * @return The list of currently connected devices.
     * @throws CoreException Executing mldb failed.
     */
    public static DeviceInfo[] getDeviceList(File mldbpath) throws CoreException {
        MldbDevicesCommand cmd = new MldbDevicesCommand();
        cmd.setTimeout(MldbCommand.DEFAULT_MLDB_TIMEOUT);
        cmd.start(mldbpath);
        return cmd.deviceList;
    }

}
