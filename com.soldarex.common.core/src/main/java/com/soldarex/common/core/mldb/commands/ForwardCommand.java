/*
 * Forwards a local TCP port to a device port by running mldb forward under the default timeout,
 * with output read to its end and discarded; failures reach the caller as CoreException from
 * runMldb.
 */
package com.soldarex.common.core.mldb.commands;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ForwardCommand {
    private ForwardCommand() { }

    /**
     * Runs "mldb forward tcp:<localport> tcp:<devicePort>", e.g. 5000 and 6000 give "tcp:5000
     * tcp:6000"; output is read and discarded.
     */
    public static void forward(File mldbpath, String deviceId, int localport, int devicePort) throws CoreException {
        // A local class, so start can use deviceId, localport and devicePort straight from the
        // enclosing method's parameters.
        class MldbForwardCommand extends MldbCommand {
            void start(File mldbpath) throws CoreException {
                runMldb(mldbpath, deviceId, new NullProgressMonitor(), WaitOutput, "forward", "tcp:" + localport,
                        "tcp:" + devicePort);
            }
        }
        MldbForwardCommand cmd = new MldbForwardCommand();
        // Without a timeout no timeout job runs, and the call waits for as long as mldb forward
        // keeps its output open.
        cmd.setTimeout(MldbCommand.DEFAULT_MLDB_TIMEOUT);
        cmd.start(mldbpath);
    }
}
