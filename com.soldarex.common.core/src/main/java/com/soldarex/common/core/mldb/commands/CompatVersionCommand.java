package com.soldarex.common.core.mldb.commands;

import com.soldarex.common.core.StatusHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/***
 * Version guard when using mldb
 *
 * <p>get-daemon-compat and calling methods can inform, if the used mldb version is compatible
 * <p>The value MLDB_COMPAT_VERSION_NA is returned when get-daemon-compat is not available
 */
public class CompatVersionCommand {
    private CompatVersionCommand() {
    }

    private final static Logger logger = Logger.getLogger(CompatVersionCommand.class.getName());

	public static final int MLDB_COMPAT_VERSION_NA = -1;

	public static final int MLDB_COMPAT_VERSION_GETCOMPAT_CMD = 2031;

	public static final int MLDB_COMPAT_VERSION_PERF_SOCKET = 2032;



    /**
     * Runs "mldb get-daemon-compat" and keeps the parsed number; version starts as
     * MLDB_COMPAT_VERSION_NA so a run that parses nothing returns that value.
     */
    static class MldbDaemonCompatVersionCommand extends MldbCommand {
        private int version = MLDB_COMPAT_VERSION_NA;
        private boolean ignoreFailure = false;

        int runCommand(File mldbpath, String device) throws CoreException {
			try {
				// A CoreException from runMldb is rethrown unless stdout had no first line; then
				// version is reset to MLDB_COMPAT_VERSION_NA.
				runMldb(mldbpath, device, new NullProgressMonitor(), (proc, monitor, stdout, stderr) -> handleOutput(stdout),
					"get-daemon-compat");
            } catch (CoreException core) {
				// If get-daemon-compat gave no output we use the default
				if (ignoreFailure) {
					version = MLDB_COMPAT_VERSION_NA;
				} else {
					throw core;
				}
            }
            return version;
        }

        /**
         * Expects one integer line after the start-server comments, e.g. " 2032 " yields 2032.
         * Empty output marks the failure as ignorable; a non-numeric line or a further non-blank
         * line goes to StatusHelpers.fail.
         */
        private void handleOutput(BufferedReader stdout) throws CoreException, IOException {
            skipStartServerComments(stdout);
            String line = stdout.readLine();
            logger.log(Level.FINEST, "stdoutline", line);
            if (line == null) {
				// ignore failure if no output
				ignoreFailure = true;
                return;
            }
            line = line.trim();
            try {
                version = Integer.parseInt(line);
            } catch (NumberFormatException e) {
                StatusHelpers.fail("Unexpected non numerical version: " + line);
            }

            // Blank trailing lines are skipped; the loop ends at end of stream.
            do {
                line = stdout.readLine();
                logger.log(Level.FINEST, "stdoutline", line);
                if (line == null) {
                    return;
                }
                if (line.trim().isEmpty()) {
                    continue;
                }
                StatusHelpers.fail("Unexpected output from get-daemon-compat: " + line);

            } while (line != null);
        }
    }

    /**
     * Get daemon compatible version to control parsing behavior
     *
     * @param device   The particular device to query
     * @return The daemon compatible version
     * <p>The value MLDB_COMPAT_VERSION_NA will be returned if get-daemon-compat is not available
     * @throws CoreException Something wrong happened
     */
    public static int getDaemonCompatVersion(File mldbpath, String device) throws CoreException {
        MldbDaemonCompatVersionCommand cmd = new MldbDaemonCompatVersionCommand();
        cmd.setTimeout(MldbCommand.DEFAULT_MLDB_TIMEOUT);
        return cmd.runCommand(mldbpath, device);
    }

}
