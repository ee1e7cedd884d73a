package com.soldarex.common.core.mldb.commands;

import java.io.File;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class KillServerCommand {
    private KillServerCommand() { }

    /**
     * Stops the mldb server process by running mldb kill-server.
     *
     * @throws CoreException Errors happened.
     */
    public static void killServer(File mldbpath) throws CoreException {
        // No timeout is set, so no timeout job runs and this waits until kill-server exits.
        MldbKillServerCommand cmd = new MldbKillServerCommand();
        cmd.start(mldbpath);
    }

    static class MldbKillServerCommand extends MldbCommand {
        void start(File mldbpath) throws CoreException {
            // NoDevice is empty, so no "-s" argument is added.
            runMldb(mldbpath, NoDevice, new NullProgressMonitor(), WaitOutput, "kill-server");
        }
    }

}
