/*
 * Holds one connection open on the track-devices service and passes each length-prefixed device
 * list to the callback as it arrives. The loop ends only through an exception, and then the
 * connection is closed.
 */
package com.soldarex.common.core.mldb.server;

import com.soldarex.common.core.mldb.DeviceInfo;

import org.eclipse.core.runtime.CoreException;

public class MldbServerConnectionTracker extends MldbServerConnection {
    public void connectTracking(MldbServerCommand.IUpdateDeviceList callback) throws CoreException {
        try {
            connect("host:track-devices");
            for (;;) {
                String deviceListStr = readHex4String();
                DeviceInfo[] devices = DeviceInfo.parseDeviceList(deviceListStr);
                callback.newState(devices);
            }
        } finally {
            close();
        }
    }
}
