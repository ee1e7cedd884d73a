/*
 * Starts the mldb server by running start-server and draining stdout until end of output, with a
 * 15 second timeout on each attempt. A failed attempt is retried once.
 */
package com.soldarex.common.core.mldb.commands;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

public class StartServerCommand {
    private final static Logger logger = Logger.getLogger(StartServerCommand.class.getName());
    private StartServerCommand() { }

    static class MldbStartServerCommand extends MldbCommand {
        void start(File mldbpath) throws CoreException {
            // NoDevice is empty, so start-server runs without "-s".
            runMldb(mldbpath, NoDevice, new NullProgressMonitor(), WaitOutput, "start-server");
        }
    }

    /**
     * Starts the mldb server process.
     *
     * @throws CoreException Errors happened.
     */
    public static void startServer(File mldbpath) throws CoreException {
        // The same command object serves both attempts; runMldb's finally clears the timeout job,
        // so a second run can schedule a new one.
        MldbStartServerCommand cmd = new MldbStartServerCommand();
        cmd.setTimeout(MldbCommand.DEFAULT_MLDB_TIMEOUT);
        // Allows two attempts in total. The first failure lowers the count to 1 and retries; the
        // second lowers it to 0 and rethrows.
        int retries = 2;
        while (true) {
            try {
                cmd.start(mldbpath);
                return;
            } catch (CoreException ex) {
                if (--retries <= 0) {
                    throw ex;
                }
                logger.log(Level.WARNING, "Failed to start mldb, retrying " + retries, ex);
            }
        }

    }

}
